/*
 * Robolectric tests for the places features: the places list tab with its location consent, a
 * single place's check-in and visitor grids, the places map, and MapClusterer driven directly.
 * setUp calls backend() and turns the "geo" setting on, so tests that need the consent screen
 * switch it off before opening anything. The helpers place and visitors open an activity and wait
 * for its data before the asserts run, and map reads the GoogleMap out of an activity's MapView.
 * The Shown listener keeps the markers a map would hold from the clusterer's add and remove
 * reports, so tests can compare marker sets across successive cluster calls on one clusterer.
 */
package pl.selrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.selrafen.AppRun.backend;
import static pl.selrafen.AppRun.text;
import static pl.selrafen.AppRun.locate;
import static pl.selrafen.AppRun.main;
import static pl.selrafen.AppRun.next;
import static pl.selrafen.AppRun.tab;
import static pl.selrafen.AppRun.waitUntil;
import static pl.selrafen.AppRun.leaveAndReturn;
import static pl.selrafen.AppRun.online;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zalsarix.util.HLocation;
import net.zalsarix.util.HSettings;
import net.zalsarix.util.MapClusterer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
	@Before
	public void setUp() throws Exception {
		backend();
		// Consent is on by default so that most tests go straight to loaded screens.
		HSettings.putBoolean("geo", true);
	}

	@Test
	public void consentThenNearestPlacesFirst() {
		// Must be set before the tab opens, otherwise geo_notaccepted would not be the view shown.
		HSettings.putBoolean("geo", false);
		ActPlaces places = tab(main("marek"), "places", ActPlaces.class);
		assertTrue(places.findViewById(R.id.geo_notaccepted).isShown());

		// The fake position is given before the accept click, so that once consent is on there is
		// a location to measure distances from.
		locate(places, 50.06, 19.94);
		places.findViewById(R.id.geo_accept).performClick();
		assertTrue(HSettings.getBoolean("geo", false));
		ListView list = (ListView) places.findViewById(R.id.list);
		// This first wait only needs some rows; they may have been loaded before any location was
		// known, so their order is not checked yet.
		waitUntil(() -> list.isShown() && list.getAdapter().getCount() > 0);
		// Once located, the list is measured from here.
		waitUntil(HLocation::is);
		// Refreshing after HLocation::is holds makes the new request one that is sent once a
		// location is known, which is what puts the nearest place first.
		places.findViewById(R.id.refresh).performClick();
		waitUntil(() -> "Cafe Kraków".equals(((HashMap<?, ?>) list.getAdapter().getItem(0)).get("place_name")));
		HashMap<?, ?> first = (HashMap<?, ?>) list.getAdapter().getItem(0);
		assertEquals("Cafe Kraków", first.get("place_name"));
		// The distance is also the failure message, so a mismatch shows the actual text; the
		// pattern accepts only distances under 1 km with one decimal, such as "0.4 km".
		assertTrue((String) first.get("distance"), ((String) first.get("distance")).matches("0\\.[0-9] km"));

		// Row 0 is Cafe Kraków by now, so the ActPlace that opens must carry its id, "2".
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("2", next(places, ActPlace.class).getIntent().getStringExtra("place_id"));
		places.findViewById(R.id.bMap).performClick();
		// The map button passes the same "placesmap" uri that the map tests put on their intents
		// by hand.
		assertEquals("placesmap", next(places, ActPlacesMap.class).getIntent().getStringExtra("uri"));
	}

	/**
	 * Opens the place screen straight from an intent, and setup() takes it through create, start
	 * and resume; a non-empty name is the sign that the place has loaded.
	 */
	private static ActPlace place(String id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActPlace.class).putExtra("place_id", id);
		ActPlace act = Robolectric.buildActivity(ActPlace.class, i).setup().get();
		waitUntil(() -> text(act, R.id.name).length() > 0);
		return act;
	}

	/**
	 * row is the view id of the visitor row to tap (meldungNow or meldungAll); the refresh button
	 * showing marks the end of loading, and the grid is returned for counting.
	 */
	private static GridView visitors(ActPlace place, int row) {
		place.findViewById(row).performClick();
		ActPlaceUsers users = next(place, ActPlaceUsers.class);
		waitUntil(() -> users.findViewById(R.id.refresh).isShown());
		return (GridView) users.findViewById(R.id.grid);
	}

	@Test
	public void checkInThenOut() {
		// Called only for its effect; the place screen is then opened directly rather than through
		// the list.
		main("tomek");
		ActPlace place = place("3");
		assertEquals("Cafe Gdańsk", text(place, R.id.name));
		assertEquals(place.getString(R.string.btn_place_join), text(place, R.id.msg));

		// Cleared first, so that finding it true later proves the check-in set it.
		ActPlaces.bReload = false;
		place.findViewById(R.id.meldung).performClick();
		AlertDialog times = ShadowAlertDialog.getLatestAlertDialog();
		// Checking in first offers three choices; item 0 is taken.
		assertEquals(3, times.getListView().getCount());
		shadowOf(times).clickOnItem(0);
		waitUntil(() -> text(place, R.id.msg).equals(place.getString(R.string.btn_place_outgo)));
		// The one current visitor is tomek himself.
		assertEquals(place.getString(R.string.btn_place_current_visitors) + " (1)", text(place, R.id.status_text));
		assertTrue(ActPlaces.bReload);
		GridView now = visitors(place, R.id.meldungNow);
		assertEquals("tomek", ((HashMap<?, ?>) now.getAdapter().getItem(0)).get("name"));
		// After a refresh offline a tap still opens the visitor shown.
		ActPlaceUsers users = (ActPlaceUsers) now.getContext();
		// The refresh and the tap both happen offline; online is restored before the started
		// activity is inspected.
		online(false);
		users.findViewById(R.id.refresh).performClick();
		now.performItemClick(now.getChildAt(0), 0, 0);
		online(true);
		// The tap still starts ActUser with the name of the visitor the grid showed before the
		// offline refresh.
		assertEquals("tomek", next(users, ActUser.class).getIntent().getStringExtra("user"));

		// When already checked in, the same button checks out, with no dialog to answer.
		place.findViewById(R.id.meldung).performClick();
		waitUntil(() -> text(place, R.id.msg).equals(place.getString(R.string.btn_place_join)));
		assertEquals(0, visitors(place, R.id.meldungNow).getAdapter().getCount());
		// Checked out, tomek leaves the current list but stays in the list of all visitors.
		assertEquals(1, visitors(place, R.id.meldungAll).getAdapter().getCount());
	}

	/**
	 * Read afresh on each call, because the waits below poll the map again and again.
	 */
	private static GoogleMap map(ActPlacesMap act) {
		return ((MapView) act.findViewById(R.id.map)).getMap();
	}

	@Test
	public void mapGroupsNearPlacesAndOpensOne() {
		// Given on the application context before main, so the location is there before any screen
		// opens.
		locate(RuntimeEnvironment.getApplication(), 52.2317, 21.0122);
		main("marek");
		waitUntil(HLocation::is);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActPlacesMap.class).putExtra("uri", "placesmap");
		ActPlacesMap act = Robolectric.buildActivity(ActPlacesMap.class, i).setup().get();
		// It opens where I am, close enough to tell the two places apart.
		waitUntil(() -> map(act).getMarkers().size() == 2);
		// Seen from afar, each city's two places make one cluster.
		map(act).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52, 19), 5));
		waitUntil(() -> map(act).getMarkers().size() == 5);

		// Zoomed back in on the starting point, the two places show as separate markers again.
		map(act).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.2317, 21.0122), 15));
		waitUntil(() -> map(act).getMarkers().size() == 2);
		// The first marker is expected to be place "1"; clicking its info window opens that place.
		Marker cafe = map(act).getMarkers().get(0);
		cafe.showInfoWindow();
		map(act).clickInfoWindow(cafe);
		assertEquals("1", next(act, ActPlace.class).getIntent().getStringExtra("place_id"));
	}

	@Test
	public void mapWithAnExpiredLoginClosesForTheLoginForm() {
		main("marek");
		// The token is spoiled after main, so the map's own request is the one that is refused;
		// the map must then finish and start ActLogin.
		AppData.authToken = "expired";
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActPlacesMap.class).putExtra("uri", "placesmap");
		ActPlacesMap act = Robolectric.buildActivity(ActPlacesMap.class, i).setup().get();
		waitUntil(act::isFinishing);
		assertEquals(ActLogin.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mapOfOnePlaceLoadsNothing() {
		main("marek");
		ActPlace place = place("4");
		// From a single place, the map opens with just that place's marker and its info window
		// already shown.
		place.findViewById(R.id.rlMap).performClick();
		ActPlacesMap act = next(place, ActPlacesMap.class);
		waitUntil(() -> act.findViewById(R.id.refresh).isShown());
		List<Marker> markers = map(act).getMarkers();
		assertEquals(1, markers.size());
		assertTrue(markers.get(0).isInfoWindowShown());
	}

	/**
	 * Three items with lat and lng as strings: the first two are only 0.0001 apart on each axis,
	 * while the third is about 0.07 north and 0.19 east of them; all three lie inside WARSAW.
	 */
	private static ArrayList<HashMap<String, Object>> mapItems() {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		for (String[] p : new String[][] {{"52.2300", "21.0100"}, {"52.2301", "21.0101"}, {"52.3000", "21.2000"}}) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("lat", p[0]);
			item.put("lng", p[1]);
			items.add(item);
		}
		return items;
	}

	/**
	 * Latitudes 52.0 to 52.5 and longitudes 20.8 to 21.4, which covers every item from mapItems.
	 */
	private static final VisibleRegion WARSAW = new VisibleRegion(new LatLngBounds(new LatLng(52.0, 20.8), new LatLng(52.5, 21.4)));

	/** Keeps the markers a map would show, from what the clusterer reports. */
	private static class Shown implements MapClusterer.OnCluteredListener {
		/**
		 * Maps each added item position to the group value reported with it, and loses the entry
		 * when that position is removed.
		 */
		final SparseIntArray added = new SparseIntArray();
		/**
		 * Counts onClustered calls; the tests wait on this count because results come in after
		 * cluster has returned.
		 */
		int runs;
		public void onClustered(SparseBooleanArray visibleNums, SparseIntArray group) {
			runs++;
		}
		public void onCanceled() {}
		public void onAdd(int position, int toGroup) {
			// A second add with no remove in between fails here, so the clusterer must report only
			// changes against what it reported before.
			assertTrue("added twice: " + position, added.indexOfKey(position) < 0);
			added.put(position, toGroup);
		}
		public void onRemove(int pos) {
			added.delete(pos);
		}
	}

	@Test
	public void clustererGroupsNearAndKeepsFarApart() {
		Shown shown = new Shown();
		// Items 0 and 1 are expected to merge under item 0 with a group value of 2, while item 2
		// stands alone with 1; item 1 gets no marker of its own.
		new MapClusterer().cluster(mapItems(), WARSAW, shown);
		waitUntil(() -> shown.runs == 1);
		assertEquals(2, shown.added.size());
		assertEquals(2, shown.added.get(0));
		assertEquals(1, shown.added.get(2));
		assertFalse(shown.added.indexOfKey(1) >= 0);
	}

	@Test
	public void clustererReportsAgainstWhatItReportedLast() throws Exception {
		MapClusterer clusterer = new MapClusterer();
		Shown shown = new Shown();
		ArrayList<HashMap<String, Object>> items = mapItems();
		// A run that is overtaken by the next one reports nothing; the next one still adds all.
		clusterer.cluster(items, WARSAW, shown);
		// The short pause lets the first run start before the second call overtakes it; runs
		// reaching exactly 1 shows that the first run reported nothing.
		Thread.sleep(300);
		clusterer.cluster(items, WARSAW, shown);
		waitUntil(() -> shown.runs == 1);
		assertEquals(2, shown.added.size());
		// Moved away from every item, then back.
		clusterer.cluster(items, new VisibleRegion(new LatLngBounds(new LatLng(50.0, 19.0), new LatLng(50.1, 19.1))), shown);
		waitUntil(() -> shown.runs == 2);
		assertEquals(0, shown.added.size());
		// Back over Warsaw both markers are added again; Shown accepts this only because they were
		// removed in between.
		clusterer.cluster(items, WARSAW, shown);
		waitUntil(() -> shown.runs == 3);
		assertEquals(2, shown.added.size());
		// No items left: no markers either.
		clusterer.cluster(new ArrayList<HashMap<String, Object>>(), WARSAW, shown);
		waitUntil(() -> shown.runs == 4);
		assertEquals(0, shown.added.size());
	}

	@Test
	public void openedOfflineTheyLoadWhenBackOnline() {
		ActMain main = main("marek");
		online(false);
		ActPlaces places = tab(main, "places", ActPlaces.class);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActPlace.class).putExtra("place_id", "1");
		ActPlace place = Robolectric.buildActivity(ActPlace.class, i).setup().get();
		online(true);
		leaveAndReturn(places);
		leaveAndReturn(place);
		ListView list = (ListView) places.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter().getCount() > 0);
		waitUntil(() -> text(place, R.id.name).length() > 0);
	}

	@Test
	public void placeRowsWaitForARefreshOffline() {
		main("marek");
		ActPlace place = place("1");
		online(false);
		place.findViewById(R.id.refresh).performClick();
		place.findViewById(R.id.meldung).performClick();
		place.findViewById(R.id.rlMap).performClick();
		assertEquals(null, shadowOf(place).getNextStartedActivity());
	}

	@Test
	public void visitorsLoadOnceGeoIsAccepted() {
		HSettings.putBoolean("geo", false);
		main("marek");
		ActPlace place = place("1");
		place.findViewById(R.id.meldungAll).performClick();
		ActPlaceUsers users = next(place, ActPlaceUsers.class);
		assertTrue(users.findViewById(R.id.geo_notaccepted).isShown());
		users.findViewById(R.id.refresh).performClick();
		HSettings.putBoolean("geo", true);
		leaveAndReturn(users);
		waitUntil(() -> users.findViewById(R.id.tvEmptyInfo).isShown());
	}
}

package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zentetix.miacore.core.pulltorefreshold.PullToRefreshBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import com.zentetix.miacore.R;
import start.AppRunner;

/** The places list from a position on the device, and its map. */
@RunWith(RobolectricTestRunner.class)
public class PlacesMapTest {

	private AppRunner app;

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		app = new AppRunner();
		app.launch();
		app.settle(6000);
		if (!(app.current() instanceof DashBoardActivity)) {
			app.tap("Yes"); // the push question, asked once
		}
		app.waitFor(DashBoardActivity.class, 5000);
		app.settle(1000);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/**
	 * The device is at the Lake Shore: the list sends that position and shows the places nearest
	 * first with their distances; the map button opens the map with one marker per place (and the
	 * person's own marker).
	 */
	@Test
	public void placesComeNearestFirstAndTheMapHoldsOneMarkerPerPlace() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.8150);
		here.setLongitude(9.0700);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		app.tap("Places");
		app.settle(3000);
		List<String> texts = app.texts();
		int shore = texts.indexOf("Lake Shore"), centre = texts.indexOf("Town Centre"), chapel = texts.indexOf("Hill Chapel");
		assertTrue(texts.toString(), shore >= 0 && shore < centre && centre < chapel);
		assertEquals("0.00 Km", texts.get(shore + 3));
		assertEquals("1.40 Km", texts.get(centre + 3));

		app.current().findViewById(R.id.tvbtn_mappa).performClick();
		assertTrue(app.waitFor(LocationsOnMapActivity.class, 5000) instanceof LocationsOnMapActivity);
		// the map view puts its markers on the map half a second after the map is ready
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		app.settle(500);
		GoogleMap map = ReflectionHelpers.getField(app.current().findViewById(R.id.mia_map_view), "map");
		List<String> places = new ArrayList<>();
		int user = 0;
		for (Marker m : map.getMarkers()) {
			if ("user".equals(m.getSnippet())) {
				user++;
				assertEquals(45.8150, m.getPosition().latitude, 1e-9);
			} else {
				places.add(m.getPosition().latitude + "," + m.getPosition().longitude);
			}
		}
		assertEquals(1, user);
		assertEquals(places.toString(), 3, places.size());
		assertTrue(places.toString(), places.contains("45.815,9.07") && places.contains("45.8081,9.0852") && places.contains("45.82,9.095"));
	}

	/** A list size setting that is no number (here the titles') still lists the places. */
	@Test
	public void placesAreListedWhenATextSizeSettingIsNoNumber() throws Exception {
		String size = IPConstants.app_settings.put("app_std_title_table_size", "large");
		try {
			app.tap("Places");
			app.settle(3000);
			assertTrue(app.texts().toString(), app.texts().contains("Lake Shore"));
		} finally {
			IPConstants.app_settings.put("app_std_title_table_size", size);
		}
	}

	/**
	 * Sights on a device with Google Play services: the list holds the sample points of interest,
	 * the map above it one marker per point, and a tap on a row opens that point's detail with its
	 * title and its own marker.
	 */
	@Test
	public void sightsListThePointsWithOneMarkerEachAndOpenTheirDetail() throws Exception {
		app.tap("Sights");
		app.settle(3000);
		assertTrue(app.current() instanceof LocationsPOIsListActivity);
		ListAdapter rows = ((ListView) ReflectionHelpers.getField(app.current(), "mListView")).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Map) {
				titles.add((String) ((Map<?, ?>) rows.getItem(i)).get("title"));
			}
		}
		assertEquals(titles.toString(), 3, titles.size());
		assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Clock Tower", "Town Museum", "Villa Park")));
		List<String> pins = new ArrayList<>();
		for (Marker m : ((GoogleMap) ReflectionHelpers.getField(app.current(), "googleMap")).getMarkers()) {
			pins.add(m.getPosition().latitude + "," + m.getPosition().longitude);
		}
		assertEquals(pins.toString(), 3, pins.size());
		assertTrue(pins.toString(), pins.contains("45.8085,9.0858") && pins.contains("45.8077,9.0841") && pins.contains("45.8162,9.0688"));

		app.tap("Clock Tower");
		assertTrue(app.waitFor(POIDetailActivity.class, 5000) instanceof POIDetailActivity);
		app.settle(1500);
		assertEquals("Clock Tower", ((android.widget.TextView) app.current().findViewById(R.id.text_center)).getText().toString());
		List<Marker> own = ((GoogleMap) ReflectionHelpers.getField(app.current(), "googleMap")).getMarkers();
		assertEquals(1, own.size());
		assertEquals(45.8085, own.get(0).getPosition().latitude, 1e-9);
	}

	/** Pulling the sights list to refresh draws the points' markers on the map again. */
	@Test
	public void sightsMapShowsItsMarkersAgainAfterPullToRefresh() throws Exception {
		app.tap("Sights");
		app.settle(3000);
		PullToRefreshBase<ListView> ptr = ((ZenteTixListActivity) app.current()).mPullRefreshListView;
		PullToRefreshBase.OnRefreshListener<ListView> refresh = ReflectionHelpers.getField(ptr, "mOnRefreshListener");
		refresh.onRefresh(ptr);
		app.settle(3000);
		assertEquals(3, ((GoogleMap) ReflectionHelpers.getField(app.current(), "googleMap")).getMarkers().size());
	}
}

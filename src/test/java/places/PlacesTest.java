package places;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.zentetix.miacore.core.ClassUtils;
import com.zentetix.miacore.core.LocationDetailActivity;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.StaffsListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendServer;
import start.AppRunner;

/** Places section ("locationsviewcontroller") on the backend stand-in's sample places. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	private AppRunner app;

	@Before
	public void setUp() throws Exception {
		// start() hands back an already running server, so it is stopped after each test.
		BackendServer.start();
		app = new AppRunner();
		app.launch();
		app.tap("Yes");
		app.settle(3000);
	}

	@After
	public void tearDown() {
		// Without this the next test's start() would get the same server, with whatever this test
		// posted still held in its memory.
		BackendServer.stop();
	}

	private Intent section(String id) throws Exception {
		// An Intent for the section whose controller name is id, built from the activity shown at
		// the time.
		return ClassUtils.getController(SettingsManager.getInstance().getControllerByNameFromDB(id), app.current());
	}

	/**
	 * Puts the device at lat/lng as the last known GPS fix, with both location permissions granted
	 * and the GPS provider on.
	 */
	private void place(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/**
	 * The places list asks for the device's position and labels each sample place with its distance
	 * from it; a place opens its detail, and the detail's staff link the place's staff list.
	 */
	@Test
	public void placesListShowsDistanceFromDevicePositionAndOpensDetail() throws Exception {
		place(45.8150, 9.0700); // at the Lake Shore
		app.show(section("locationsviewcontroller"));
		app.settle(4000);
		List<String> texts = app.texts();
		// The screen texts go in the message, so a failure shows what was listed.
		assertTrue(texts.toString(), texts.contains("Town Centre") && texts.contains("Lake Shore"));
		// each row: name, address, city, distance
		assertEquals("0.00 Km", texts.get(texts.indexOf("Lake Shore") + 3));
		assertEquals("1.40 Km", texts.get(texts.indexOf("Town Centre") + 3));

		// tapping a place opens its detail with the place's own data
		app.tap("Town Centre");
		app.settle(3000);
		assertTrue(app.current() instanceof LocationDetailActivity);
		texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Town Centre") && texts.contains("+39 031 000001"));

		// its staff link lists the people of that place, each with their role
		app.tap("Our team");
		assertTrue(app.current() instanceof StaffsListActivity);
		texts = app.texts();
		assertTrue(texts.toString(), texts.contains("Anna Rossi") && texts.contains("Yoga Teacher"));
		// This name must be absent because the list holds only this place's staff, not every staff
		// member.
		assertFalse(texts.toString(), texts.contains("Marco Bianchi"));
	}

	/** A place added to the favourites from its detail is listed by the Favorites section. */
	@Test
	public void placeAddedToFavoritesIsListedInFavorites() throws Exception {
		// No position is set here. This test needs no distances, only the Town Centre row to tap.
		app.show(section("locationsviewcontroller"));
		app.settle(4000);
		app.tap("Town Centre");
		app.settle(3000);
		app.tap("Add to favorites");
		app.show(section("favoritesliststabactivity"));
		app.settle(2000);
		app.tap("Favourite places");
		app.settle(2000);
		assertTrue(app.texts().toString(), app.texts().contains("Town Centre"));
	}
}

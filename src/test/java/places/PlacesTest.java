package places;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.zentetix.miacore.core.ClassUtils;
import com.zentetix.miacore.core.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import start.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

	private AppRunner app;

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		online();
		app = new AppRunner();
		app.launch();
		app.tap("Yes");
		app.settle(3000);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/** The device is on wifi, with the type names a device's network infos carry. */
	static void online() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {android.net.ConnectivityManager.TYPE_WIFI, android.net.ConnectivityManager.TYPE_MOBILE}) {
			android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
					type, 0, true, android.net.NetworkInfo.State.CONNECTED);
			org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", type == android.net.ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(cm).setNetworkInfo(type, info);
			if (type == android.net.ConnectivityManager.TYPE_WIFI) {
				shadowOf(cm).setActiveNetworkInfo(info);
			}
		}
	}

	static void log(String s) {
		try (java.io.FileWriter w = new java.io.FileWriter("/tmp/runplaces-log.txt", true)) {
			w.write(s + "\n");
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	private Intent section(String id) throws Exception {
		return ClassUtils.getController(SettingsManager.getInstance().getControllerByNameFromDB(id), app.current());
	}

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

	@Test
	public void explore() throws Exception {
		log("== now " + app.current().getClass().getName());
		place(45.8150, 9.0700);
		Activity a = app.show(section(System.getProperty("sec", "locationsviewcontroller")));
		app.settle(4000);
		log("== shown " + app.current().getClass().getName() + " " + app.texts());
		Activity list = app.current();
		try {
			app.tap("Town Centre");
			app.settle(3000);
			log("== detail " + app.current().getClass().getName() + " " + app.texts());
		} catch (Throwable t) {
			java.io.StringWriter sw = new java.io.StringWriter();
			t.printStackTrace(new java.io.PrintWriter(sw));
			log("!! " + sw.toString().substring(0, Math.min(3000, sw.toString().length())));
		}
		try {
			list.findViewById(com.zentetix.miacore.R.id.tvbtn_mappa).performClick();
			app.settle(3000);
			log("== map " + app.current().getClass().getName() + " " + app.texts());
		} catch (Throwable t) {
			java.io.StringWriter sw = new java.io.StringWriter();
			t.printStackTrace(new java.io.PrintWriter(sw));
			log("!! " + sw.toString().substring(0, Math.min(3000, sw.toString().length())));
		}
	}
}

package com.zentetix.miacore.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.google.gson.Gson;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.SettingsLoader;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.UrlsFactory;
import com.zentetix.miacore.logger.channels.BeaconChannel;
import com.zentetix.miacore.objectstore.ObjectStore;

import org.altbeacon.beacon.Identifier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.altbeacon.beacon.service.BeaconService;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A beacon of a configured region, ranged close by, runs its local-notification action when today
 * lies in the action's date range (and its time range and repeat rule allow it); outside the date
 * range nothing runs.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconActionTest {

	private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
	/**
	 * A null third identifier lets this region match every minor of major 7, so the ranged beacon
	 * (minor 3) belongs to it.
	 */
	private static final org.altbeacon.beacon.Region HARBOUR = new org.altbeacon.beacon.Region("harbour",
			Identifier.parse(UUID), Identifier.fromInt(7), null);

	/** The settings' ibeacons_settings: one region (major 7) observing one beacon (minor 3). */
	private static HashMap[] settings(String actionId, String dateStart, String dateEnd) {
		String json = "[{\"proximityUUID\":\"" + UUID + "\",\"major\":7,\"regionIdentifier\":\"harbour\","
				+ "\"observableBeacons\":[{\"proximityUUID\":\"" + UUID + "\",\"major\":7,\"minor\":3,"
				+ "\"txpower\":-59,\"fancyName\":\"Pier\",\"proximityActions\":{\"immediate\":[{"
				+ "\"class\":\"LocalNotification\",\"args\":{\"action_id\":\"" + actionId + "\","
				+ "\"alert_title\":\"Welcome to the pier\",\"alert_body\":\"The fish market is open\","
				+ "\"schedule\":{\"date_range\":{\"date_start\":\"" + dateStart + "\",\"date_end\":\"" + dateEnd + "\"},"
				+ "\"time_range\":{\"start_time\":\"00:00\",\"end_time\":\"23:59\"},"
				+ "\"repeat_rule\":{\"type\":\"h\",\"value\":1}}}}]}}]}]";
		// Gson reads untyped JSON into nested maps, and its numbers become Double, as they do when
		// the app's settings are read.
		return new Gson().fromJson(json, HashMap[].class);
	}

	/** Enters the region and ranges its beacon at arm's length, as the altbeacon callbacks do. */
	private static ShadowNotificationManager rangeBeacon(HashMap[] settings) {
		// -50 is stronger than the tx power of -59, so the beacon counts as immediate. The near
		// test uses -57, about 0.7 m.
		return rangeBeacon(settings, -50);
	}

	/** Enters the region and ranges its beacon at the signal strength given (its tx power is -59). */
	private static ShadowNotificationManager rangeBeacon(HashMap[] settings, int rssi) {
		Context context = RuntimeEnvironment.getApplication();
		// the scanning service's side of the binding only takes the start/stop requests
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, BeaconService.class), new Messenger(new Handler(Looper.getMainLooper())).getBinder());
		// This is set before the manager starts, so the regions it monitors are this test's
		// settings.
		IPConstants.ibeacons_settings = settings;
		MIABundle.getInstance().startBeaconManager();
		// Runs the binding and the work posted while starting, before the region callbacks below.
		shadowOf(Looper.getMainLooper()).idle();
		Space space = MIABundle.getSpace();
		// Entering comes first because the ranging callback is delivered after the region has been
		// entered.
		space.didEnterRegion(HARBOUR);
		org.altbeacon.beacon.Beacon beacon = new org.altbeacon.beacon.Beacon.Builder()
				.setId1(UUID).setId2("7").setId3("3").setTxPower(-59).setRssi(rssi).build();
		space.didRangeBeaconsInRegion(Collections.singletonList(beacon), HARBOUR);
		// Notifications are posted on the main looper. Without this idle they would not be counted
		// yet.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void beaconInItsDateRangeShowsTheNotification() {
		ShadowNotificationManager notifications = rangeBeacon(settings("1a2b", "2001-01-01", "2999-12-31"));

		assertEquals(1, notifications.size());
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("Welcome to the pier", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The fish market is open", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	/** The sample app's region, as the app stores it from the stand-in's settings: entering it, its beacon close by and leaving it each show a notification. */
	@Test
	public void sampleAppRegionShowsItsEnterProximityAndExitNotifications() throws Exception {
		BackendServer.start();
		try {
			// Loads the settings from the backend, so the beacon settings ranged below are the
			// app's own.
			new SettingsLoader(RuntimeEnvironment.getApplication(), UrlsFactory.getSettingsUpdateUrl("0", 0, "hdpi", "1")).updateSettings();
			ShadowNotificationManager notifications = rangeBeacon(SettingsManager.getInstance().getBeaconsSettings());
			MIABundle.getSpace().didExitRegion(HARBOUR);
			shadowOf(Looper.getMainLooper()).idle();

			List<String> titles = notifications.getAllNotifications().stream()
					.map(n -> n.extras.getString(Notification.EXTRA_TITLE)).sorted().collect(Collectors.toList());
			// Sorted, so the order in which enter, proximity and exit notify does not matter.
			assertEquals(Arrays.asList("Goodbye from the harbour", "Welcome to the harbour", "Welcome to the pier"), titles);
		} finally {
			BackendServer.stop();
		}
	}

	/** The events of a ranged beacon fill the beacon log's pool, which is then sent to the log store. */
	@Test
	public void rangedBeaconEventsReachTheLogStore() throws Exception {
		BackendServer.start();
		try {
			rangeBeacon(settings("1a2d", "2001-01-01", "2999-12-31"));
			JSONArray stored = new JSONArray();
			// The upload happens off this thread. This polls every 200 ms for up to 10 s until the
			// store holds anything.
			for (long end = System.currentTimeMillis() + 10000; stored.length() == 0 && System.currentTimeMillis() < end; Thread.sleep(200))
				try (InputStream in = new URL("http://api.beacon-logs.example/v2/storelog.php").openStream()) {
					stored = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("data");
				}
			// one upload or more, as the pool fills
			assertEquals("ibeacon", stored.getJSONObject(0).getString("scope"));
			// The log line carries the UUID in upper case.
			assertTrue(stored.getJSONObject(0).getString("data"), stored.getJSONObject(0).getString("data").contains(UUID.toUpperCase()));
		} finally {
			BackendServer.stop();
		}
	}

	/** With the log store unreachable, the failed uploads put their lines back beside those logged meanwhile: none is lost. */
	@Test
	public void beaconLinesLoggedWhileTheLogStoreIsUnreachableAreAllKept() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Clears the singleton so its pool belongs to this test's application, not one left over
		// from an earlier test.
		ReflectionHelpers.setStaticField(BeaconChannel.class, "instance", null); // the pool of this test's application
		for (int i = 0; i < 300; i++) {
			BeaconChannel.getInstance().log(context, "BCN " + UUID + " line " + i);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ObjectStore store = new ObjectStore(context);
		HashSet<String> kept = new HashSet<>();
		// Polls for up to 10 s until all 300 lines are back in the stored pool. A missing pool
		// reads as empty.
		for (long end = System.currentTimeMillis() + 10000; kept.size() < 300 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			String pool = store.get("logger_pool", String.class);
			// A set counts each line once. Reaching 300 shows every line is present, not that none
			// is doubled. An empty pool splits into one empty string.
			kept = new HashSet<>(Arrays.asList((pool == null ? "" : pool.trim()).split("\n")));
		}
		assertEquals(300, kept.size());
	}

	@Test
	public void actionWithALongSchedulingDelayShowsTheNotificationAfterIt() {
		String json = new Gson().toJson(settings("1a2e", "2001-01-01", "2999-12-31"))
				.replace("\"action_id\"", "\"scheduling_delay\":10000000,\"action_id\"");
		ShadowNotificationManager notifications = rangeBeacon(new Gson().fromJson(json, HashMap[].class));
		// Advances the paused main looper past the delay. Without it the delayed notification
		// would never be posted.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10000000));

		assertEquals(1, notifications.size());
	}

	/** A beacon a little under a metre away (about 0.7 m) is near: its near action runs. */
	@Test
	public void beaconUnderAMetreAwayRunsItsNearAction() {
		// Renaming the key moves the action from the immediate list to the near list.
		String json = new Gson().toJson(settings("1a2f", "2001-01-01", "2999-12-31")).replace("\"immediate\"", "\"near\"");
		ShadowNotificationManager notifications = rangeBeacon(new Gson().fromJson(json, HashMap[].class), -57);

		assertEquals(1, notifications.size());
	}

	@Test
	public void beaconOutsideItsDateRangeRunsNothing() {
		// The whole date range lies in the past, so today is outside it.
		ShadowNotificationManager notifications = rangeBeacon(settings("1a2c", "2001-01-01", "2001-12-31"));

		assertEquals(0, notifications.size());
	}
}

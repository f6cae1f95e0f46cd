package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.zentetix.miacore.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import backend.BackendServer;
import start.AppRunner;

import java.util.HashMap;

/**
 * Scheduled actions in the running app (tab bar settings): an NFC tag read by the tab bar runs the
 * action it carries; a local notification with a daily repeat rule runs once its day has come
 * (last run two days ago), and does not run again on the same day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScheduledActionTest {

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
	}

	@After
	public void tearDown() {
		BackendServer.stop();
		System.clearProperty("backend.settings");
	}

	/** Starts the app with the tab bar settings and answers its first-run question; the tab bar follows. */
	private static Activity tabBar(AppRunner app) throws Exception {
		System.setProperty("backend.settings", "settings-tabbar.json");
		app.launch();
		app.settle(6000);
		if (app.texts().contains("Yes"))
			app.tap("Yes");
		return app.waitFor(AppTabBarActivity.class, 6000);
	}

	@Test
	public void aTagReadRunsItsActionAndADailyActionRunsOnceADay() throws Exception {
		AppRunner app = new AppRunner();
		Activity tabBar = tabBar(app);
		assertEquals(AppTabBarActivity.class, tabBar.getClass());
		NotificationManager manager = (NotificationManager) tabBar.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);

		// the system hands the tag's NDEF text record to the tab bar on top
		String tag = "{\"action_id\":\"7e\",\"class\":\"LocalNotification\","
				+ "\"args\":{\"action_id\":\"7e\",\"alert_title\":\"Welcome\",\"alert_body\":\"You are at the lido\"}}";
		app.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new Parcelable[] { new NdefMessage(NdefRecord.createTextRecord("en", tag)) }));
		assertEquals(1, notifications.size());
		assertEquals("Welcome", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		// its tap is immutable, as Android 12 and later require of an app targeting them
		assertTrue(shadowOf(notifications.getAllNotifications().get(0).contentIntent).isImmutable());
		manager.cancelAll();

		// the tag read's schedule is the app's own (a read runs once a second at most); a daily
		// rule is given to the same entry straight
		String json = "{\"action_id\":\"5c\",\"class\":\"LocalNotification\","
				+ "\"args\":{\"action_id\":\"5c\",\"alert_title\":\"Happy hour\",\"alert_body\":\"Two for one at the lido bar\"},"
				+ "\"schedule\":{\"repeat_rule\":{\"type\":\"d\",\"value\":\"1\"}},"
				+ "\"app_policy\":{\"app_rule\":{\"app_id\":\"" + tabBar.getString(R.string.user_id) + "\"}}}";
		// last run two days ago: the daily action is due
		SettingsManager.getInstance().setActionLastExecute("5c", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		ActionDataManager.executeAction(tabBar, new Gson().fromJson(json, HashMap.class));
		assertEquals(1, notifications.size());
		assertEquals("Happy hour", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

		// it has just run: not due again today
		manager.cancelAll();
		ActionDataManager.executeAction(tabBar, new Gson().fromJson(json, HashMap.class));
		assertEquals(0, notifications.size());
	}

	/** A tag whose first record is a link, not a text, still runs the action of its text record. */
	@Test
	public void aTagWithALinkBeforeItsTextRunsTheTextsAction() throws Exception {
		AppRunner app = new AppRunner();
		Activity tabBar = tabBar(app);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) tabBar.getSystemService(Context.NOTIFICATION_SERVICE));
		String tag = "{\"action_id\":\"7f\",\"class\":\"LocalNotification\","
				+ "\"args\":{\"action_id\":\"7f\",\"alert_title\":\"Lido\",\"alert_body\":\"Open until eight\"}}";
		app.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new Parcelable[] { new NdefMessage(NdefRecord.createUri("https://lido.example"), NdefRecord.createTextRecord("en", tag)) }));
		assertEquals(1, notifications.size());
		assertEquals("Lido", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}
}

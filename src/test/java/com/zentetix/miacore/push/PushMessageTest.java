package com.zentetix.miacore.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.EventDetailActivity;


import backend.BackendServer;
import start.AppRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * With the app started (its device token registered with the backend), a push message received
 * through the app's GCM receiver reaches GCMIntentService, shows a notification with its text that
 * opens the detail it names, and is kept in PushHistory, so the same message again is a duplicate.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushMessageTest {

	@Test
	public void receivedMessageShowsNotificationThatOpensItsDetailAndLandsInHistory() throws Exception {
		BackendServer.start();
		try {
			AppRunner app = new AppRunner();
			app.launch();
			app.settle(6000);
			// Tapped without checking, so this test relies on the push question being shown on
			// this start.
			app.tap("Yes");
			app.waitFor(DashBoardActivity.class, 6000);
			app.settle(2000);
			// the device token went to the backend
			JSONArray tokens = new JSONObject(get("https://api.backend.example/storedevicetoken.php")).getJSONArray("data");
			// Exactly one device token has reached the backend.
			assertEquals(tokens.toString(), 1, tokens.length());

			Application context = RuntimeEnvironment.getApplication();
			// The message is built as GCM delivers it. "alert" is the notification text, and
			// "ctrl" and "id" name the detail to open.
			Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
			message.putExtra("alert", "Lake run: the start moves to the pier");
			message.putExtra("ctrl", "events");
			message.putExtra("id", "e2");
			message.putExtra("collapse_key", "do_not_collapse");
			message.putExtra("from", "1234567890");
			message.putExtra("google.sent_time", "1700000000123");
			message.putExtra("google.message_id", "0:1700000000123%abc");

			// The receiver is called directly, so no broadcast is needed.
			new GCMReciver().onReceive(context, message);
			// the app's own start also starts services; the message goes to the push service
			Intent started = shadowOf(context).getNextStartedService();
			// Services started by the app's launch are skipped in start order until the push
			// service's intent is found.
			while (started != null && !GCMIntentService.class.getName().equals(started.getComponent().getClassName()))
				started = shadowOf(context).getNextStartedService();
			assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());

			GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
			// onHandleIntent is declared in GCMBaseIntentService and is not public. Calling it
			// through reflection runs the message handling synchronously, before the asserts.
			Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, started);

			ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
			assertEquals(1, notifications.size());
			Notification n = notifications.getAllNotifications().get(0);
			assertEquals("Lake run: the start moves to the pier", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

			// the person taps the notification: the event's detail opens
			app.show(shadowOf(n.contentIntent).getSavedIntent());
			// The notification's saved intent is shown directly, as a tap would start it.
			app.waitFor(EventDetailActivity.class, 10000);
			app.settle(3000);
			assertEquals(EventDetailActivity.class, app.current().getClass());
			assertTrue(app.texts().toString(), app.texts().contains("Lake run 10k"));

			// the message is in the history now
			assertFalse(new PushHistory(context).isANewNotification("do_not_collapse", "", "e2", "1234567890",
					"1700000000123", "0:1700000000123%abc"));
		} finally {
			BackendServer.stop();
		}
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}

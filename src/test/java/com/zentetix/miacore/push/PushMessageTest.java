package com.zentetix.miacore.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.core.IPConstants;

import com.bumptech.glide.request.target.ViewTarget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A push message received through the app's GCM receiver reaches GCMIntentService, shows a
 * notification with its text, and is kept in PushHistory, so the same message again is a duplicate.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	/** Glide takes its view tag id once per process; each test here starts the app anew. */
	@Before
	public void allowTheAppToStartAgain() throws Exception {
		for (String name : new String[] { "tagId", "isTagUsedAtLeastOnce" }) {
			Field f = ViewTarget.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("tagId") ? null : Boolean.FALSE);
		}
	}

	@Test
	public void receivedMessageShowsNotificationAndLandsInHistory() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppPreference.getInstance(app).putBoolean("askUserforPermissionNotificationGranted" + app.getPackageName(), true);
		IPConstants.app_settings.put("userid", "0");

		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.putExtra("alert", "Fireworks tonight at the harbour");
		message.putExtra("collapse_key", "do_not_collapse");
		message.putExtra("from", "1234567890");
		message.putExtra("google.sent_time", "1700000000123");
		message.putExtra("google.message_id", "0:1700000000123%abc");

		new GCMReciver().onReceive(app, message);
		// the app's own start also starts services; the message goes to the push service
		Intent started = shadowOf(app).getNextStartedService();
		while (started != null && !GCMIntentService.class.getName().equals(started.getComponent().getClassName()))
			started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());

		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
		Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, started);

		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, notifications.size());
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("Fireworks tonight at the harbour", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

		// the message is in the history now
		assertFalse(new PushHistory(app).isANewNotification("do_not_collapse", "", "", "1234567890",
				"1700000000123", "0:1700000000123%abc"));
	}
}

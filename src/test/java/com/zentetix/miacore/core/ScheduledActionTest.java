package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.Gson;
import com.zentetix.miacore.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;

/**
 * A scheduled local notification with a daily repeat rule runs once its day has come (last run two
 * days ago), and does not run again on the same day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduledActionTest {

	@After
	public void tearDown() {
		UIService.setVisibleActivity(null);
	}

	@Test
	public void dailyActionRunsWhenItsDayComesAndNotAgainTheSameDay() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UIService.setVisibleActivity(activity);
		SettingsManager.createInstance(activity);
		String json = "{\"action_id\":\"5c\",\"class\":\"LocalNotification\","
				+ "\"args\":{\"action_id\":\"5c\",\"alert_title\":\"Happy hour\",\"alert_body\":\"Two for one at the lido bar\"},"
				+ "\"schedule\":{\"repeat_rule\":{\"type\":\"d\",\"value\":\"1\"}},"
				+ "\"app_policy\":{\"app_rule\":{\"app_id\":\"" + activity.getString(R.string.user_id) + "\"}}}";
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

		// last run two days ago: the daily action is due
		SettingsManager.getInstance().setActionLastExecute("5c", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		ActionDataManager.executeAction(activity, new Gson().fromJson(json, HashMap.class));

		assertEquals(1, notifications.size());
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("Happy hour", n.extras.getString(Notification.EXTRA_TITLE));

		// it has just run: not due again today
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		ActionDataManager.executeAction(activity, new Gson().fromJson(json, HashMap.class));

		assertEquals(0, notifications.size());
	}
}

/*
 * Drives SharePanel directly, with no backend and no app start: the panel gets a title and a link
 * as its contents and a hand-built ResolveInfo as the chosen target, and the test reads the intent
 * that the host activity was asked to start. The AsyncTask executor override has to be in place
 * before dispatch, and it is cleared after the test.
 */
package com.zentetix.miacore.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;

/**
 * Sharing an item through the share panel sends ACTION_SEND to the chosen app with the item's
 * title and link in the text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharePanelTest {

	@After
	public void tearDown() {
		// Clears the executor override, so later tests in the same process get the default
		// AsyncTask scheduling again.
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void sendsTitleAndLinkToTheChosenApp() {
		// The panel's task runs its work on the calling thread, its post-step on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setup() takes the activity through create, start and resume. The class-level Config puts
		// the plain platform Application in place of the app's own application class.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

		HashMap<String, Object> contents = new HashMap<String, Object>();
		contents.put("Title", "Summer concert");
		contents.put("Url", "https://www.example.com/events/42");

		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "org.example.notes";
		target.activityInfo.name = "org.example.notes.ShareActivity";
		target.activityInfo.applicationInfo = new ApplicationInfo();
		target.activityInfo.applicationInfo.packageName = "org.example.notes";

		SharePanel sharePanel = new SharePanel(activity);
		sharePanel.updateContents(contents);
		sharePanel.dispatch(target, false);
		// The intent is started in the task's post-step, which is queued on the main looper; until
		// the looper is idled, no started activity is recorded.
		shadowOf(Looper.getMainLooper()).idle();

		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(sent);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("org.example.notes.ShareActivity", sent.getComponent().getClassName());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Summer concert"));
		assertTrue(text, text.contains("https://www.example.com/events/42"));
	}
}

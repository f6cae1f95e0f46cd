package com.zentetix.miacore.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.EventDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import backend.BackendServer;
import start.AppRunner;

/**
 * Sharing an event from its detail screen, reached from the start: the share panel offers the
 * apps that take a text (and the built-in Facebook entry), and the chosen app gets ACTION_SEND
 * with the event's title and link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareItemTest {

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void sharingAnEventOffersTheSharersAndSendsItsTitleAndLink() throws Exception {
		// a notes app on the device that takes shared text
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo notes = new ActivityInfo();
		notes.packageName = "org.example.notes";
		notes.name = "org.example.notes.ShareActivity";
		notes.nonLocalizedLabel = "Notes";
		shadowOf(pm).addOrUpdateActivity(notes);
		IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
		text.addDataType("text/plain");
		shadowOf(pm).addIntentFilterForActivity(new ComponentName(notes.packageName, notes.name), text);

		AppRunner app = new AppRunner();
		app.launch();
		app.settle(6000);
		app.tap("Yes");
		app.waitFor(DashBoardActivity.class, 6000);
		app.settle(2000);
		app.tap("Events");
		app.settle(3000);
		// the lake run (July 2027) is on the "Coming up" tab: a swipe there
		((android.support.v4.view.ViewPager) app.current().findViewById(com.zentetix.miacore.R.id.pager)).setCurrentItem(2);
		app.settle(2000);
		app.tap("Lake run 10k");
		app.waitFor(EventDetailActivity.class, 5000);
		app.settle(3000);

		app.tap(app.current().getString(com.zentetix.miacore.R.string.std_link_share));
		List<String> offered = app.texts();
		assertTrue(offered.toString(), offered.contains("Notes"));
		assertTrue(offered.toString(), offered.contains(app.current().getString(com.zentetix.miacore.R.string.sdk_builtin_facebook_label)));

		// choosing the app hands the text to it (the app itself is not there to be shown)
		View cell = find(app.screen(), "Notes");
		while (!cell.isClickable())
			cell = (View) cell.getParent();
		cell.performClick();
		Intent sent = null;
		for (long end = System.currentTimeMillis() + 4000; sent == null && System.currentTimeMillis() < end; Thread.sleep(25)) {
			shadowOf(Looper.getMainLooper()).idle();
			sent = shadowOf(app.current()).getNextStartedActivity();
		}
		assertNotNull(sent);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(new ComponentName("org.example.notes", "org.example.notes.ShareActivity"), sent.getComponent());
		String message = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(message, message.contains("Lake run 10k"));
		assertTrue(message, message.contains("https://www.default-home.example/events/lake-run"));
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}

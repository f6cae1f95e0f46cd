package com.zentetix.miacore.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
 * with the event's title and link; a share started for a result (WhatsApp) that comes back is
 * confirmed on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareItemTest {

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
	}

	/**
	 * Stopping here lets the next test's start make a fresh server, so no logins or posts carry
	 * over from this test.
	 */
	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void sharingAnEventOffersTheSharersAndSendsItsTitleAndLink() throws Exception {
		// a notes app on the device that takes shared text
		addSharer("org.example.notes", "org.example.notes.ShareActivity", "Notes");

		AppRunner app = openLakeRun();
		app.tap(app.current().getString(com.zentetix.miacore.R.string.std_link_share));
		List<String> offered = app.texts();
		assertTrue(offered.toString(), offered.contains("Notes"));
		assertTrue(offered.toString(), offered.contains(app.current().getString(com.zentetix.miacore.R.string.sdk_builtin_facebook_label)));

		// choosing the app hands the text to it (the app itself is not there to be shown)
		Intent sent = choose(app, "Notes");
		assertNotNull(sent);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(new ComponentName("org.example.notes", "org.example.notes.ShareActivity"), sent.getComponent());
		String message = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(message, message.contains("Lake run 10k"));
		assertTrue(message, message.contains("https://www.default-home.example/events/lake-run"));
	}

	/** A share through WhatsApp that comes back to the screen is confirmed there. */
	@Test
	public void aWhatsAppShareThatReturnsIsConfirmed() throws Exception {
		addSharer("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp");

		AppRunner app = openLakeRun();
		app.tap(app.current().getString(com.zentetix.miacore.R.string.std_link_share));
		Intent sent = choose(app, "WhatsApp");
		assertEquals("com.whatsapp", sent.getComponent().getPackageName());
		// WhatsApp done: the screen gets the share's result back
		shadowOf(app.current()).receiveResult(sent, Activity.RESULT_OK, null);
		app.settle(2000);
		assertTrue(app.texts().toString(), app.texts().contains(app.current().getString(com.zentetix.miacore.R.string.share_whatsapp_ok)));
	}

	/** The screen turned while its share panel is shown (the system makes it anew): sharing from it still sends. */
	@Test
	public void sharingStillSendsAfterTheScreenTurnsWithThePanelShown() throws Exception {
		addSharer("org.example.notes", "org.example.notes.ShareActivity", "Notes");

		AppRunner app = openLakeRun();
		app.tap(app.current().getString(com.zentetix.miacore.R.string.std_link_share));
		app.recreate();
		app.settle(3000);

		app.tap(app.current().getString(com.zentetix.miacore.R.string.std_link_share));
		Intent sent = choose(app, "Notes");
		assertNotNull(sent);
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("Lake run 10k"));
	}

	/** An app on the device that takes shared text. */
	private static void addSharer(String pkg, String name, String label) throws Exception {
		// The activity and its ACTION_SEND text/plain filter are both registered under the same
		// component, so a query for text sharers returns it.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo info = new ActivityInfo();
		info.packageName = pkg;
		info.name = name;
		info.nonLocalizedLabel = label;
		shadowOf(pm).addOrUpdateActivity(info);
		IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
		text.addDataType("text/plain");
		shadowOf(pm).addIntentFilterForActivity(new ComponentName(pkg, name), text);
	}

	/** From the start to the detail of the event "Lake run 10k". */
	private static AppRunner openLakeRun() throws Exception {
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
		return app;
	}

	/** Chooses the app of that label on the open share panel: the intent handed to it. */
	private static Intent choose(AppRunner app, String label) throws Exception {
		// find gives null when no text equals the label exactly, and the loop below then throws.
		View cell = find(app.screen(), label);
		// The label's TextView may not be the clickable cell itself, so the nearest clickable
		// ancestor is clicked instead.
		while (!cell.isClickable())
			cell = (View) cell.getParent();
		cell.performClick();
		Intent sent = null;
		// The start may be posted rather than done inside performClick, so this polls for up to 4
		// s, idling the main looper each round. After that it returns null, which the callers
		// assert against.
		for (long end = System.currentTimeMillis() + 4000; sent == null && System.currentTimeMillis() < end; Thread.sleep(25)) {
			shadowOf(Looper.getMainLooper()).idle();
			sent = shadowOf(app.current()).getNextStartedActivity();
		}
		return sent;
	}

	/**
	 * Searches depth-first in child order and returns the first TextView whose whole text equals
	 * the given one.
	 */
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

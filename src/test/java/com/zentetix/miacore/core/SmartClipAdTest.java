package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltevel.android.view.OIScloseButtonView;
import com.peltevel.android.view.OISlinearImageView;
import com.zentetix.miacore.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import start.AppRunner;

/**
 * The smart clip preroll as the splash opens it (SmartClipActivity, parent "splash"), with the
 * settings the app loaded from the backend stand-in: the ad call goes to the ad host
 * (ae.amgdgt.com, through the hosts file), the sample VAST 2 image ad is shown with its time
 * labels and close button, and its impression, start and complete trackers reach the stand-in.
 * A category the ad server has no ad for gets a VAST without an ad: the screen ends without one.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartClipAdTest {

	/**
	 * The backend is started once for the whole class, so tracking events pile up across tests.
	 * Each check compares against a snapshot taken before its own action.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopServer() {
		BackendServer.stop();
	}

	/** The smart clip's intent as the splash makes it. */
	private static Intent smartClip() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartClipActivity.class);
		intent.putExtra("parent", "splash");
		return intent;
	}

	/** The tracking calls that the stand-in recorded, as "event" values. */
	private static List<String> tracked() throws Exception {
		// The tracking log is read back from the backend over HTTP, on the same host as the ad
		// call.
		HttpURLConnection c = (HttpURLConnection) new URL("http://ae.amgdgt.com/vast/track").openConnection();
		List<String> out = new ArrayList<>();
		try (InputStream in = c.getInputStream()) {
			String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Only the string values of "event" fields are collected. Any other fields in the body
			// are ignored.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"event\":\"([^\"]*)\"").matcher(body);
			while (m.find())
				out.add(m.group(1));
		}
		return out;
	}

	/**
	 * Depth-first search returning the first match in child order, or null. With visible set, a
	 * hidden match is passed over, but its children are still searched.
	 */
	private static <T extends View> T find(View v, Class<T> cls, boolean visible) {
		if (cls.isInstance(v) && (!visible || v.getVisibility() == View.VISIBLE))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), cls, visible);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Runs the main looper (real time, for the HTTP answers) until the condition holds. */
	private static void await(String what, Callable<Boolean> done) throws Exception {
		// Ten seconds of wall-clock time. Between idles of the main looper, the sleep gives the
		// HTTP answers time to arrive. A timeout message lists the events recorded so far.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out waiting for " + what + "; the ad server recorded " + tracked(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	@Test
	public void prerollFromTheAdServerIsShownAndTracked() throws Exception {
		// the app up to its dashboard: its settings are loaded from the stand-in
		AppRunner app = new AppRunner();
		// the splash asks the push question (not when an earlier start in this JVM answered it)
		if (!(app.launch() instanceof DashBoardActivity))
			app.tap("Yes");
		app.waitFor(DashBoardActivity.class, 5000);
		final List<String> before = tracked();
		final Activity clip = app.show(smartClip());
		final View holder = clip.findViewById(R.id.videoHolder);

		// the VAST answer arrives and the image ad is shown; impression and start are tracked
		await("the ad", () -> find(holder, OISlinearImageView.class, true) != null);
		// At least two new events must be recorded. The first two after the snapshot must then be
		// impression and start, in that order.
		await("impression and start", () -> tracked().size() >= before.size() + 2);
		List<String> now = tracked();
		assertEquals(List.of("impression", "start"), now.subList(before.size(), before.size() + 2));
		assertFalse(clip.isFinishing());
		String page = shadowOf(find(holder, OISlinearImageView.class, true)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<img src=\"http://ae.amgdgt.com/vast/media/lakeside.png\"") && page.contains("function scaleAd()"));

		// the close button comes after its delay (2 s when the setting is missing); the time labels count
		assertTrue(find(holder, OIScloseButtonView.class, true) == null);
		// This advances the looper clock 2.1 s, just past the 2 s close-button delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(find(holder, OIScloseButtonView.class, true) != null);
		assertEquals("00:05", ((TextView) clip.findViewById(R.id.duration)).getText().toString());
		String position = ((TextView) clip.findViewById(R.id.position)).getText().toString();
		// Either second is accepted, because 2.1 s can fall on either side of a label update.
		assertTrue(position, position.matches("00:0[12]"));

		// at its end (5 s) the ad reports complete and the splash's smart clip closes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
		// 2.1 s plus 3.2 s is 5.3 s, past the ad's 5 s length. Only the complete call's arrival is
		// still awaited.
		await("complete", () -> tracked().contains("complete"));
		assertTrue(clip.isFinishing());
		assertTrue(find(holder, OISlinearImageView.class, true) == null);

		// This runs after the preroll because it overwrites the ad category in the static
		// IPConstants.app_settings.
		noAdForTheCategoryEndsWithoutAnAd();
	}

	@Test
	public void theSplashPlaysTheClipThenOpensTheNavigationRoot() throws Exception {
		// the settings turn the clip on: the splash opens it in place of the navigation root
		System.setProperty("backend.settings", "settings-smartclip.json");
		try {
			List<String> before = tracked();
			AppRunner app = new AppRunner();
			app.launch();
			Activity clip = app.waitFor(SmartClipActivity.class, 8000);
			assertTrue("on " + clip, clip instanceof SmartClipActivity);

			// the sample ad plays to its end (5 s), then the dashboard opens
			assertTrue(app.waitFor(DashBoardActivity.class, 10000) instanceof DashBoardActivity);
			assertTrue(clip.isFinishing());
			List<String> now = tracked();
			assertTrue(now.toString(), now.subList(before.size(), now.size()).contains("complete"));
		} finally {
			// Cleared so that later tests in this JVM load the default settings again.
			System.clearProperty("backend.settings");
		}
	}

	private void noAdForTheCategoryEndsWithoutAnAd() throws Exception {
		// a category the ad server has nothing for: it answers a VAST without an ad
		IPConstants.app_settings.put("app_std_smart_clip_adv_cat", "winter-sports");
		final List<String> before = tracked();
		// (not shown by the runner, which would go on to the navigation root that it opens at its end)
		final Activity clip = Robolectric.buildActivity(SmartClipActivity.class, smartClip()).setup().get();

		await("the end of the preroll", () -> clip.isFinishing());
		View holder = clip.findViewById(R.id.videoHolder);
		// The image view must exist even without an ad, since it is matched here whether hidden or
		// not. No page may ever have been loaded into it.
		assertTrue(shadowOf(find(holder, OISlinearImageView.class, false)).getLastLoadDataWithBaseURL() == null);
		assertTrue(find(holder, OIScloseButtonView.class, true) == null);
		// An empty VAST answer must cause no tracking call at all.
		assertEquals(before, tracked());
	}
}

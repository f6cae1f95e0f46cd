package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import backend.BackendServer;
import start.AppRunner;

/**
 * The app's own ad slots on the ad libraries' stand-ins (which never fill): a list answer that
 * carries ad settings puts a banner in the screen's ad area, the banner reports no ad and the area
 * is hidden; a queued interstitial that never loaded is dropped without showing anything.
 */
@RunWith(RobolectricTestRunner.class)
public class AppAdSlotsTest {

	/**
	 * One server serves every test in this class. It starts before the first test and stops after
	 * the last.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopServer() {
		BackendServer.stop();
	}

	@Test
	public void bannerAndInterstitialReportNoAdAndStayHidden() throws Exception {
		AppRunner app = new AppRunner();
		// the splash asks the push question (not when an earlier start in this JVM answered it)
		if (!(app.launch() instanceof DashBoardActivity))
			app.tap("Yes");
		Activity shown = app.waitFor(DashBoardActivity.class, 5000);
		assertTrue(shown instanceof BaseAppActivity);
		BaseAppActivity screen = (BaseAppActivity) shown;
		View adArea = screen.findViewById(R.id.adsdkContent);
		assertNotNull(adArea);

		// a list answer with ad settings, as the backend sends them when the app has ads
		screen.parseJSON("{\"adv_settings\":{\"adv_srv_url\":\"http://api.appbuilder.example/ads\",\"banner_pub_id\":\"4711\","
				+ "\"interstitial_pub_id\":\"\"},\"data\":[],\"next\":\"EOF\",\"deleted\":[]}");
		// Runs the work that parseJSON posted to the main thread, so adMap and mAdView are filled
		// before the asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("4711", screen.adMap.get("banner_pub_id"));
		assertNotNull(screen.mAdView);
		// The banner must be a direct child of the screen's ad area. The ad area is the view that
		// gets hidden below.
		assertSame(screen.mAdView.getParent(), adArea);
		// Gives the banner time to report that it has no ad. Only after that is the area GONE.
		app.settle(300);
		assertEquals(View.GONE, adArea.getVisibility());

		// an interstitial that never loaded is dropped on pop, nothing is shown
		MIABundle bundle = (MIABundle) screen.getApplication();
		android.app.Dialog dialogBefore = ShadowDialog.getLatestDialog();
		// A freshly made ad that was never asked to load.
		bundle.getInterstitialManager().enqueue(new PublisherInterstitialAd(screen));
		bundle.getInterstitialManager().pop();
		app.settle(300);
		assertSame(screen, app.current());
		assertSame(dialogBefore, ShadowDialog.getLatestDialog());
	}
}

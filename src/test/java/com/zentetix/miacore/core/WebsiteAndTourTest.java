package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import backend.BackendServer;
import com.zentetix.miacore.R;
import start.AppRunner;

/**
 * The "Website" section loads the town's home page (the stand-in serves it; Robolectric's web
 * view renders nothing, so the test fetches what the web view asked for and reports the load's
 * outcome as a web view would: first a failure, answered by the error view and its retry, then the
 * finished page), and the "Tour" section's tutorial pages swipe, each with its picture; the
 * biography and credits sections show their content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebsiteAndTourTest {

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/** The app started up to its dashboard. */
	private static AppRunner started() throws Exception {
		AppRunner app = new AppRunner();
		app.launch();
		app.settle(6000);
		if (!(app.current() instanceof DashBoardActivity))
			app.tap("Yes"); // the push question, asked once
		app.waitFor(DashBoardActivity.class, 6000);
		app.settle(2000);
		return app;
	}

	@Test
	public void websiteLoadsTheServedHomePageAndTheTourPagesSwipe() throws Exception {
		AppRunner app = started();

		app.tap("Website");
		assertEquals(ZenteTixWebViewActivity.class, app.current().getClass());
		WebView web = (WebView) app.current().findViewById(R.id.web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("https://www.default-home.example", url);
		assertTrue(app.texts().toString(), app.texts().contains("Loading"));

		// a first load fails (as the web view reports it): the error view, with its retry button,
		// takes the page's place
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "connection refused", url);
		app.settle(300);
		assertFalse(app.texts().toString(), app.texts().contains("Loading"));
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, app.current().findViewById(R.id.eView).getVisibility());
		app.current().findViewById(R.id.tvButtonRetry).performClick();
		app.settle(300);
		assertTrue(app.texts().toString(), app.texts().contains("Loading"));
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// what the web view fetches: the stand-in's page
		String page;
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		assertTrue(page, page.contains("<h1>Lakeside Town</h1>"));
		assertEquals(Arrays.asList("/"), BackendServer.get().webPages);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		app.settle(300);
		assertFalse(app.texts().toString(), app.texts().contains("Loading"));

		// the tour is the sixteenth section, below the dashboard's first screen: opened as its cell opens it
		app.show(sectionIntent(app, "tutorialviewcontroller"));
		app.settle(2000);
		assertEquals(TutorialActivity.class, app.current().getClass());
		HackyViewPager pager = (HackyViewPager) app.current().findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertNotNull(picture(pager, 0));
		// the close button shows its picture
		ImageView close = (ImageView) app.current().findViewById(R.id.close);
		assertNotNull(((BitmapDrawable) close.getDrawable()).getBitmap());
		app.swipeLeft(pager);
		app.settle(800);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(app.texts().toString(), app.texts().contains("Book a course"));
		assertNotNull(picture(pager, 1));
		app.swipeLeft(pager);
		app.swipeLeft(pager);
		app.settle(800);
		// the last page stays
		assertEquals(2, pager.getCurrentItem());
		assertTrue(app.texts().toString(), app.texts().contains("Keep your vouchers"));
		assertNotNull(picture(pager, 2));
	}

	/** The terms page failing to load while the device has no network shows the no-connection view. */
	@Test
	public void termsPageFailingOfflineShowsNoConnection() throws Exception {
		AppRunner app = started();
		ConnectivityManager cm = (ConnectivityManager) app.current().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo network : cm.getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		app.show(new Intent(app.current(), TermsAndConditionActivity.class).putExtra("terms_url", "https://www.default-home.example"));
		WebView web = (WebView) app.current().findViewById(R.id.web_view);
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no network", shadowOf(web).getLastLoadedUrl());
		app.settle(300);
		assertTrue(app.texts().toString(), app.texts().contains(app.current().getString(R.string.nonet)));
	}

	/** The Website page failing to load while the device is online shows the no-data view. */
	@Test
	public void websitePageFailingOnlineShowsNoData() throws Exception {
		AppRunner app = started();
		app.tap("Website");
		WebView web = (WebView) app.current().findViewById(R.id.web_view);
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no answer", shadowOf(web).getLastLoadedUrl());
		app.settle(300);
		assertTrue(app.texts().toString(), app.texts().contains(app.current().getString(R.string.nodata)));
	}

	/**
	 * "About the town" (the biography) shows the stand-in's text (in its web view), picture and
	 * contacts; "Credits" the app's copyright and contacts from the settings.
	 */
	@Test
	public void biographyAndCreditsShowTheirContent() throws Exception {
		AppRunner app = started();

		app.tap("About the town");
		assertEquals(BiographyActivity.class, app.current().getClass());
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("+39 031 000100", "Send email", "Website")));
		WebView text = (WebView) app.current().findViewById(R.id.text);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("A small town on the lake"));
		assertEquals(View.VISIBLE, app.current().findViewById(R.id.pic).getVisibility());

		app.show(sectionIntent(app, "creditsviewcontroller"));
		assertEquals(CreditsActivity.class, app.current().getClass());
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("(c) Lakeside Town sample app", "Send email", "+39 031 000000")));
	}

	/** A box corner radius given with decimals (the style falls back to "nodata") still lists the biography's contacts. */
	@Test
	public void biographyWithADecimalBorderRadiusListsItsContacts() throws Exception {
		AppRunner app = started();
		IPConstants.app_settings.put("app_std_border_radius", "4.5");
		app.tap("About the town");
		assertEquals(BiographyActivity.class, app.current().getClass());
		assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("+39 031 000100", "Send email", "Website")));
	}

	/** An event's "Website" opens the event's page in the app's web view. */
	@Test
	public void eventsWebsiteOpensItsPage() throws Exception {
		AppRunner app = started();
		app.tap("Events");
		app.tap("Lake run 10k");
		app.waitFor(EventDetailActivity.class, 5000);
		app.settle(4000);
		app.tap("Website");
		assertEquals(ZenteTixWebViewActivity.class, app.current().getClass());
		WebView web = (WebView) app.current().findViewById(R.id.web_view);
		assertEquals("https://www.default-home.example/events/lake-run", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * A page of the website may ask the app for an action (an alert here); once a link has led to
	 * another site, that site's page may not.
	 */
	@Test
	public void websitePagesRunAppActionsAndAnotherSitesPagesDoNot() throws Exception {
		AppRunner app = started();
		app.tap("Website");
		WebView web = (WebView) app.current().findViewById(R.id.web_view);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "js-call:{\"class\":\"ShowAlert\",\"args\":{\"message\":\"Welcome to Lakeside\"}}"));
		app.settle(300);
		assertTrue(app.texts().toString(), app.texts().contains("Welcome to Lakeside"));
		ShadowDialog.getLatestDialog().dismiss();

		client.shouldOverrideUrlLoading(web, "https://www.lake-ferries.example/timetable");
		assertEquals("https://www.lake-ferries.example/timetable", web.getUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, "js-call:{\"class\":\"ShowAlert\",\"args\":{\"message\":\"Ferry offer\"}}"));
		app.settle(300);
		assertFalse(app.texts().toString(), app.texts().contains("Ferry offer"));
	}

	/** The same in the web view of a web_view component. */
	@Test
	public void webViewComponentPagesRunAppActionsAndAnotherSitesPagesDoNot() throws Exception {
		AppRunner app = started();
		MIAWebView web = new MIAWebView(app.current());
		web.init();
		web.loadUrl("https://www.default-home.example");
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "js-call:{\"class\":\"ShowAlert\",\"args\":{\"message\":\"Welcome to Lakeside\"}}"));
		app.settle(300);
		assertTrue(app.texts().toString(), app.texts().contains("Welcome to Lakeside"));
		ShadowDialog.getLatestDialog().dismiss();

		client.shouldOverrideUrlLoading(web, "https://www.lake-ferries.example/timetable");
		assertEquals("https://www.lake-ferries.example/timetable", web.getUrl());
		assertTrue(client.shouldOverrideUrlLoading(web, "js-call:{\"class\":\"ShowAlert\",\"args\":{\"message\":\"Ferry offer\"}}"));
		app.settle(300);
		assertFalse(app.texts().toString(), app.texts().contains("Ferry offer"));
	}

	/** The section's intent as the dashboard builds it. */
	private static Intent sectionIntent(AppRunner app, String androidController) throws Exception {
		Map<String, String> controller = SettingsManager.getInstance().getControllerByNameFromDB(androidController);
		Intent intent = ClassUtils.getController(controller, app.current());
		intent.putExtra("isDashboardMain", true);
		return intent;
	}

	/** The picture that the pager's page shows (its image view's bitmap), null when none. */
	private static Bitmap picture(HackyViewPager pager, int position) {
		View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position).getView();
		ImageView image = (ImageView) ((ViewGroup) page).getChildAt(0);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}
}

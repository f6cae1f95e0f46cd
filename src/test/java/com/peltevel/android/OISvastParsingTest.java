/*
 * Plays a preroll end to end against a loopback HTTP server that returns VAST by request path and
 * records every requested path in hits. Each test starts the slot through startPreroll and records
 * the listener callbacks in calls and the tracking events in events. It then pumps the main looper
 * with await until a callback appears and checks the model, which it reads by reflection, along
 * with the paths that were fetched. The server is rebuilt before each test on a free port, so base
 * and the VAST text that embeds it change from test to test.
 */
package com.peltevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.model.OISad;
import com.peltevel.android.model.OISmodel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a preroll the way the player starts it (OIS.instreamController, config().addPreroll,
 * onBeforeContent) against a VAST 2 wrapper and inline ad served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OISvastParsingTest {

	private HttpServer server;
	private String base;
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it
	 * in await and in assertions.
	 */
	private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Names of listener callbacks in the order they arrive; await conditions and exact-order
	 * assertions both read it.
	 */
	private final List<String> calls = new ArrayList<String>();
	private final List<String> events = new ArrayList<String>();

	/**
	 * An inline linear ad whose URLs all point back at this server, so firing a tracker shows up
	 * in hits; Duration 00:01:05 is 1×60+5 = 65 seconds, the value the wrapper test expects.
	 */
	private String inline() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>test</AdSystem><AdTitle>sample</AdTitle>"
				+ "<Error>" + base + "/track/error</Error>"
				+ "<Impression>" + base + "/track/impression</Impression>"
				+ "<Creatives><Creative><Linear><Duration>00:01:05</Duration>"
				+ "<TrackingEvents>"
				+ "<Tracking event=\"start\">" + base + "/track/start</Tracking>"
				+ "<Tracking event=\"midpoint\">" + base + "/track/midpoint</Tracking>"
				+ "<Tracking event=\"complete\">" + base + "/track/complete</Tracking>"
				+ "</TrackingEvents>"
				+ "<VideoClicks><ClickThrough>" + base + "/landing</ClickThrough>"
				+ "<ClickTracking>" + base + "/track/click</ClickTracking></VideoClicks>"
				+ "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
				+ base + "/media/ad.mp4</MediaFile></MediaFiles>"
				+ "</Linear></Creative></Creatives></InLine></Ad></VAST>";
	}

	/**
	 * The wrapper's VASTAdTagURI sends the player on to /inline.xml; its own impression and start
	 * trackers are expected to be merged ahead of the inline ad's.
	 */
	private String wrapper() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<VAST version=\"2.0\"><Ad id=\"w\"><Wrapper><AdSystem>test</AdSystem>"
				+ "<VASTAdTagURI>" + base + "/inline.xml</VASTAdTagURI>"
				+ "<Impression>" + base + "/track/wrapper-impression</Impression>"
				+ "<Creatives><Creative><Linear><TrackingEvents>"
				+ "<Tracking event=\"start\">" + base + "/track/wrapper-start</Tracking>"
				+ "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>";
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, and a backlog of 0 asks for the system
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The root context answers every path that no more specific context claims, including
		// tracker pings and unknown paths such as /empty, which get an empty 200.
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				// The path is recorded before any answer is sent, so the order of hits follows the
				// order in which requests arrive.
				hits.add(path);
				String body = "";
				if (path.equals("/inline.xml")) body = inline();
				else if (path.equals("/wrapper.xml")) body = wrapper();
				else if (path.equals("/novast.xml")) body = "<VAST version=\"2.0\"></VAST>";
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				// A length of -1 tells HttpExchange that no body follows; 0 would instead mean a
				// chunked body of unknown length.
				ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		// The base URL depends on the chosen port, so inline() and wrapper() give correct URLs
		// only after this runs.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 closes the server without waiting for open exchanges to finish.
		server.stop(0);
	}

	/** Serves the given VAST text at the path of the local ad server. */
	private void serve(String path, String vast) {
		// A context registered for an exact path wins over "/" because the longest matching prefix
		// is chosen; requests answered here are not added to hits.
		final byte[] bytes = vast.getBytes(StandardCharsets.UTF_8);
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				ex.sendResponseHeaders(200, bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
	}

	/** Starts a preroll of the given ad call URL as SmartClipActivity does; returns the model. */
	private OISmodel startPreroll(String adCall) throws Exception {
		OIS ois = new OIS(RuntimeEnvironment.getApplication());
		OISinstreamController controller = ois.instreamController(new RelativeLayout(RuntimeEnvironment.getApplication()));
		controller.setResponseListener(new OISinstreamController.ResponseListener() {
			public void proceedEnd() { calls.add("proceedEnd"); }
			public void proceedStart() { calls.add("proceedStart"); }
			public void pauseContent(boolean fullscreen) { }
			public void hideControls() { calls.add("hideControls"); }
			public void showControls() { }
			public void willShowAd() { calls.add("willShowAd"); }
			public void midrollIsActive(boolean display) { }
			public void updateProgress(int currentTime, int contentTotal, int adTotal) { }
			public void linearPreparedToPlay() { }
			public boolean handleClickThru(String url) { return false; }
			public void didFailLoad() { calls.add("didFailLoad"); }
			// Every ad gets the same fixed 640×360 size, whatever the requested dimensions.
			public int[] updateDimensions(int width, int height) { return new int[] { 640, 360 }; }
		});
		controller.setTrackingListener(new OIS.TrackingListener() {
			public void onEvent(String event) { events.add(event); }
		});
		// The ad call is added to the config before onBeforeContent, in the order the player uses
		// to start the slot.
		controller.config().addPreroll(adCall);
		controller.onBeforeContent();
		// The model is private to OIS, so it is read by reflection from this instance to observe
		// the state the controller changes.
		Field f = OIS.class.getDeclaredField("model");
		f.setAccessible(true);
		return (OISmodel) f.get(ois);
	}

	/** Runs the main looper (where the async HTTP answers land) until the condition holds. */
	private void await(Callable<Boolean> done) throws Exception {
		// Ten-second deadline; on timeout the failure message lists calls and hits to show how far
		// the flow got.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out; calls " + calls + ", hits " + hits, System.currentTimeMillis() < end);
			// Runs the tasks queued on the main looper, then sleeps 20 ms so the server threads
			// can answer before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void wrapperIsFollowedAndInlineLinearAdFillsTheModel() throws Exception {
		final OISmodel model = startPreroll(base + "/wrapper.xml");
		await(new Callable<Boolean>() {
			public Boolean call() { return calls.contains("willShowAd") || calls.contains("didFailLoad"); }
		});

		// Only the first two hits are compared because tracker pings may already follow them.
		assertEquals(Arrays.asList("/wrapper.xml", "/inline.xml"), hits.subList(0, 2));
		// willShowAd being the first call rules out a didFailLoad before it.
		assertEquals("willShowAd", calls.get(0));
		OISad ad = model.getCurrentAd();
		assertEquals("vast2", ad.getAdType());
		assertEquals("linear_play", model.getState());
		assertEquals(base + "/media/ad.mp4", ad.getMediaFile());
		assertEquals("video", ad.getMediaType());
		assertEquals(640, ad.getMediaWidth());
		assertEquals(360, ad.getMediaHeight());
		assertEquals(65, ad.getDuration());
		assertEquals(base + "/landing", ad.getClickThrough());
		// wrapper trackers come first, then the inline ones
		assertEquals(Arrays.asList(base + "/track/wrapper-impression", base + "/track/impression"), ad.getTracker("impression"));
		assertEquals(Arrays.asList(base + "/track/wrapper-start", base + "/track/start"), ad.getTracker("start"));
		assertEquals(Arrays.asList(base + "/track/midpoint"), ad.getTracker("midpoint"));
		assertEquals(Arrays.asList(base + "/track/click"), ad.getTracker("click"));
		assertEquals(Arrays.asList(base + "/track/error"), ad.getTracker("error"));

		// what the video's onPrepared does: impression and start trackers are fired once
		model.prepareLinear();
		await(new Callable<Boolean>() {
			// Six hits means the 2 VAST fetches plus 4 pings: the wrapper and inline impressions
			// and the wrapper and inline starts.
			public Boolean call() { return hits.size() >= 6; }
		});
		assertTrue(hits.containsAll(Arrays.asList("/track/wrapper-impression", "/track/impression",
				"/track/wrapper-start", "/track/start")));
		assertTrue(events.containsAll(Arrays.asList("impression", "start")));
		// The impression list is gone once it has fired, which is what keeps it from firing twice.
		assertTrue(ad.getTracker("impression") == null);
	}

	@Test
	public void emptyAnswerEndsTheSlotWithoutAnAd() throws Exception {
		final OISmodel model = startPreroll(base + "/empty");
		await(new Callable<Boolean>() {
			public Boolean call() { return calls.contains("proceedStart"); }
		});
		// The exact list also checks that nothing else was called, such as willShowAd or
		// hideControls.
		assertEquals(Arrays.asList("didFailLoad", "proceedStart"), calls);
		assertEquals("idle", model.getState());
		// A failed slot leaves empty strings in the current ad rather than null.
		assertEquals("", model.getCurrentAd().getAdType());
	}

	@Test
	public void vastWithoutAdStartsNoLinearAndEndsTheSlot() throws Exception {
		final OISmodel model = startPreroll(base + "/novast.xml");
		await(new Callable<Boolean>() {
			public Boolean call() { return calls.contains("proceedStart"); }
		});
		// there is no Ad element: the parse ends in an error, so no linear ad is started
		assertFalse(calls.contains("hideControls"));
		assertEquals("idle", model.getState());
		assertEquals("", model.getCurrentAd().getMediaFile());
	}

	@Test
	public void wrapperWhoseAdCallFailsEndsTheSlot() throws Exception {
		// The nested ad call goes to loopback port 1, where the connection is expected to fail;
		// the rest of the wrapper text is unchanged.
		serve("/deadwrapper.xml", wrapper().replace(base + "/inline.xml", "http://127.0.0.1:1/inline.xml"));
		final OISmodel model = startPreroll(base + "/deadwrapper.xml");
		await(new Callable<Boolean>() {
			public Boolean call() { return calls.contains("proceedStart"); }
		});
		assertEquals(Arrays.asList("didFailLoad", "proceedStart"), calls);
		assertEquals("idle", model.getState());
	}

	@Test
	public void mediaErrorEndsTheSlot() throws Exception {
		final OISmodel model = startPreroll(base + "/inline.xml");
		await(new Callable<Boolean>() {
			public Boolean call() { return calls.contains("willShowAd"); }
		});
		assertEquals("linear_play", model.getState());
		// The error listener is called directly and synchronously, so proceedStart can be checked
		// at once without await.
		shadowOf(model.getAdView()).getOnErrorListener().onError(null, 1, 0);
		assertTrue(calls.contains("proceedStart"));
		assertEquals("idle", model.getState());
	}

	@Test
	public void vpaidAdAtAUrlGetsItsScriptOnceThePageHasLoaded() throws Exception {
		// A VPAID NonLinear whose StaticResource is an HTML page URL rather than inline markup.
		serve("/vpaid.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<VAST version=\"2.0\"><Ad id=\"v\"><InLine><AdSystem>test</AdSystem><AdTitle>vpaid</AdTitle>"
				+ "<Creatives><Creative><NonLinearAds><NonLinear width=\"640\" height=\"360\" apiFramework=\"VPAID\">"
				+ "<StaticResource creativeType=\"text/html\">" + base + "/vpaid.html</StaticResource>"
				+ "</NonLinear></NonLinearAds></Creative></Creatives></InLine></Ad></VAST>");
		final OISmodel model = startPreroll(base + "/vpaid.xml");
		await(new Callable<Boolean>() {
			public Boolean call() { return calls.contains("willShowAd") || calls.contains("didFailLoad"); }
		});
		assertEquals("vpaid", model.getCurrentAd().getAdType());
		WebView page = model.getVpaidView();
		// only the ad's page is loaded; its globals and start call wait until it has loaded
		assertEquals(base + "/vpaid.html", shadowOf(page).getLastLoadedUrl());
		// Simulates the page finishing its load, which is what should trigger the script call
		// checked on the next line.
		shadowOf(page).getWebViewClient().onPageFinished(page, base + "/vpaid.html");
		assertEquals("javascript:SCmraid();", shadowOf(page).getLastLoadedUrl());
	}
}

package com.zentetix.miacore.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.QRCodeReaderActivity;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.UIDataParser;
import com.zentetix.miacore.core.UserData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import start.AppRunner;

/**
 * The sample section "My codes" (component container inst_15): its scan button opens the code
 * reader and the scanned text comes back to the screen's label (a cancelled scan leaves it); a
 * voucher of its list opens the code screen (inst_16), whose code component shows the QR code of
 * the voucher's code and its status. A scanned link carries the session token to the app's own
 * backend only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CodeComponentsTest {

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void readerHandsTheScannedTextAndTheCodeComponentShowsTheVouchersQrCode() throws Exception {
		AppRunner app = new AppRunner();
		app.launch();
		app.settle(6000);
		app.tap("Yes");
		app.waitFor(DashBoardActivity.class, 6000);
		app.settle(2000);
		app.tap("My codes");
		app.settle(3000);
		Activity codes = app.current();
		assertTrue("on " + codes, codes instanceof ComponentContainer);
		assertTrue(app.texts().toString(), app.texts().contains("No code scanned"));

		// the person leaves the scanner without a code: nothing comes back
		Intent scan = startScan(app);
		shadowOf(codes).receiveResult(scan, Activity.RESULT_CANCELED, null);
		app.settle(500);
		assertTrue(app.texts().toString(), app.texts().contains("No code scanned"));

		// a scanned code is handed to the screen, as the scanner library returns it
		scan = startScan(app);
		shadowOf(codes).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "LAKE-PASS-7781"));
		app.settle(500);
		assertTrue(app.texts().toString(), app.texts().contains("LAKE-PASS-7781"));

		// a valid voucher (status 0, the first voucher tab's)
		app.tap("Free coffee");
		app.settle(3000);
		assertTrue("on " + app.current(), app.current() instanceof ComponentContainer && app.current() != codes);
		ImageView code = (ImageView) app.current().findViewById(R.id.code);
		Bitmap shown = ((BitmapDrawable) code.getDrawable()).getBitmap();
		int[] pixels = new int[shown.getWidth() * shown.getHeight()];
		shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)))).getText();
		assertEquals("COFFEE-0001", decoded);
		assertEquals("vo1", ((TextView) app.current().findViewById(R.id.code_value_lbl)).getText().toString());
		assertEquals("Valid", ((TextView) app.current().findViewById(R.id.status_key_lbl)).getText().toString());
	}

	/**
	 * A scanned link is fetched with the session token only when it is the app's own backend over
	 * https: the QR reader's parser and the code scanner component send none to another host.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void aScannedLinkTakesTheSessionTokenOnlyToTheAppsOwnBackend() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String token;
		try (InputStream in = new URL("https://api.appbuilder.example/auth/dologin.php?usr=giulia@lakeside.example&pwd=lake2026").openStream()) {
			token = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("token");
		}
		UserData.getInstance(activity).save(UserData.KEY_TOKEN, token);
		// a page of another host, which notes the queries it is sent
		List<String> queries = Collections.synchronizedList(new ArrayList<>());
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.default-home.example"), 0), 0);
		other.createContext("/", ex -> {
			queries.add(ex.getRequestURI().getRawQuery());
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		other.start();
		HashMap<String, Object>[] parsed = new HashMap[1];
		UIDataParser.OnUIDataListener listener = new UIDataParser.OnUIDataListener() {
			@Override
			public boolean onParsedData(HashMap<String, Object> data) {
				parsed[0] = data;
				return true;
			}

			@Override
			public void onErrorData(HashMap<String, Object> data) {
			}
		};
		try {
			String link = "http://www.default-home.example:" + other.getAddress().getPort() + "/code?id=7781";
			new UIDataParser(activity, listener).parseActions(link);
			MIACodeScannerComponent scanner = new MIACodeScannerComponent();
			scanner.setContext(activity);
			Method perform = MIACodeScannerComponent.class.getDeclaredMethod("onPerform", Object.class);
			perform.setAccessible(true);
			perform.invoke(scanner, link); // as its "perform" receptor calls it
			assertEquals(Arrays.asList("id=7781", "id=7781"), queries);

			// the app's own backend still gets it: its tile board data greets the signed-in user
			new UIDataParser(activity, listener).parseActions("https://api.appbuilder.example/v2/gettileboard.php?ccode=en");
			assertEquals("Giulia", ((Map<String, Object>) parsed[0].get("user")).get("name"));
		} finally {
			other.stop(0);
			SessionProvider.logout(activity);
		}
	}

	/** Taps the scan button and returns the reader's intent, not shown (there is no camera). */
	private static Intent startScan(AppRunner app) throws Exception {
		View button = find(app.screen(), "Scan a code");
		while (!button.isClickable())
			button = (View) button.getParent();
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent scan = shadowOf(app.current()).getNextStartedActivity();
		assertNotNull(scan);
		assertEquals(QRCodeReaderActivity.class.getName(), scan.getComponent().getClassName());
		return scan;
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

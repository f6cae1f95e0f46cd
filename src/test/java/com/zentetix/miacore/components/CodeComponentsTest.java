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
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.QRCodeReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;
import start.AppRunner;

/**
 * The sample section "My codes" (component container inst_15): its scan button opens the code
 * reader and the scanned text comes back to the screen's label (a cancelled scan leaves it); a
 * voucher of its list opens the code screen (inst_16), whose code component shows the QR code of
 * the voucher's code and its status.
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
		// "Yes" answers the push question the app asks on its first start.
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
		// receiveResult hands the code screen the reader's answer as if the reader had returned; a
		// cancel carries no data intent.
		shadowOf(codes).receiveResult(scan, Activity.RESULT_CANCELED, null);
		app.settle(500);
		assertTrue(app.texts().toString(), app.texts().contains("No code scanned"));

		// a scanned code is handed to the screen, as the scanner library returns it
		scan = startScan(app);
		// The screen reads the scanned text from the "SCAN_RESULT" extra.
		shadowOf(codes).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "LAKE-PASS-7781"));
		app.settle(500);
		assertTrue(app.texts().toString(), app.texts().contains("LAKE-PASS-7781"));

		// a valid voucher (status 0, the first voucher tab's)
		app.tap("Free coffee");
		app.settle(3000);
		assertTrue("on " + app.current(), app.current() instanceof ComponentContainer && app.current() != codes);
		ImageView code = (ImageView) app.current().findViewById(R.id.code);
		Bitmap shown = ((BitmapDrawable) code.getDrawable()).getBitmap();
		// The shown bitmap is read back as ARGB pixels, with the stride equal to the width, and
		// decoded with ZXing. This checks the QR code's content, not just that an image is there.
		int[] pixels = new int[shown.getWidth() * shown.getHeight()];
		shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)))).getText();
		assertEquals("COFFEE-0001", decoded);
		// Beside the image, the screen shows the voucher's own value and its status label.
		assertEquals("vo1", ((TextView) app.current().findViewById(R.id.code_value_lbl)).getText().toString());
		assertEquals("Valid", ((TextView) app.current().findViewById(R.id.status_key_lbl)).getText().toString());
	}

	/** Taps the scan button and returns the reader's intent, not shown (there is no camera). */
	private static Intent startScan(AppRunner app) throws Exception {
		View button = find(app.screen(), "Scan a code");
		// The label itself takes no clicks; its nearest clickable ancestor holds the scan
		// listener.
		while (!button.isClickable())
			button = (View) button.getParent();
		button.performClick();
		// Idling runs the click's startActivity before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the intent is taken, so the reader activity is never created.
		Intent scan = shadowOf(app.current()).getNextStartedActivity();
		assertNotNull(scan);
		assertEquals(QRCodeReaderActivity.class.getName(), scan.getComponent().getClassName());
		return scan;
	}

	/**
	 * Depth first: returns the first view whose text equals the given one exactly, or null.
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

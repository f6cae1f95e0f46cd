/*
 * Barcode scanning screen that reuses the scanner library's CaptureActivity unchanged, adding no
 * behaviour of its own.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QRCodeReaderActivity extends CaptureActivity {

	/**
	 * Hands both bundles straight to the parent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
	}
}

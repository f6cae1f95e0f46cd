/*
 * Barcode capture screen built on the scanner library's CaptureActivity; its persistable-state
 * onCreate only calls the parent.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class BarCodeActivity extends CaptureActivity {
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}

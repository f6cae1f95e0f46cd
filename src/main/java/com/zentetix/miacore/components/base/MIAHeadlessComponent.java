package com.zentetix.miacore.components.base;

import android.os.Bundle;

/**
 * A component without a view, that only takes messages through its receptors and emits signals:
 * it is retained across configuration changes and ready as soon as it is created.
 */
public abstract class MIAHeadlessComponent extends MIABaseComponent {

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so its state survives configuration changes.
        setRetainInstance(true);
        // There is no view to wait for, so it is ready right after onCreate.
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object object) {
        return null;
    }
}

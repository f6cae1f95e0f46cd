/*
 * Passes results sent to an Android ResultReceiver on to a plain listener, such as the status
 * codes MIADownloadService sends. onReceiveResult runs on the Handler given to the constructor and
 * forwards the code and bundle to the listener when one is set; results that arrive while none is
 * set are dropped.
 */
package com.zentetix.miacore.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class MIADownloadResultReciver extends ResultReceiver {
	private OnReciveResultListener onReciveResultListener;

	public MIADownloadResultReciver(Handler handler) {
		super(handler);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		
		if (onReciveResultListener != null) {
			onReciveResultListener.onRecive(resultCode, resultData);
		}
	}

	public OnReciveResultListener getOnReciveResultListener() {
		return onReciveResultListener;
	}

	public void setOnReciveResultListener(OnReciveResultListener onReciveResultListener) {
		this.onReciveResultListener = onReciveResultListener;
	}
	
	public static interface OnReciveResultListener {
		abstract void onRecive(int resultCode, Bundle resultData);
	}
	
}

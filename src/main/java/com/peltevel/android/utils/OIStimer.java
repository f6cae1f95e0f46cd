/*
 * Counts down on the main looper by posting a tick runnable that computes the time left from an
 * elapsedRealtime deadline instead of counting ticks, so late ticks do not add drift. start sets
 * the deadline from millisLeft, pause stores the remainder in millisLeft, and cancel or the finish
 * restore the full duration.
 */
package com.peltevel.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Count down timer like android.os.CountDownTimer that can be paused: start() after pause()
 * goes on with the time that was left, start() after cancel() or the end begins anew.
 */
public abstract class OIStimer {

	private final long millisInFuture;
	private final long countDownInterval;
	private long millisLeft;
	private long stopTimeInFuture;
	private boolean running = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick = new Runnable() {
		public void run() {
			// A tick already queued before pause or cancel ends here without calling back.
			if (!running) return;
			long left = stopTimeInFuture - SystemClock.elapsedRealtime();
			if (left <= 0) {
				running = false;
				millisLeft = millisInFuture;
				onFinish();
			} else {
				onTick(left);
				// The last delay is cut to the time left, so onFinish fires near the deadline; for
				// example, an interval of 1000 with 300 left waits 300.
				handler.postDelayed(this, Math.min(countDownInterval, left));
			}
		}
	};

	public OIStimer(long millisInFuture, long countDownInterval) {
		this.millisInFuture = millisInFuture;
		this.countDownInterval = countDownInterval;
		this.millisLeft = millisInFuture;
	}

	public abstract void onTick(long millisUntilFinished);

	public abstract void onFinish();

	public synchronized void start() {
		if (running) return;
		running = true;
		stopTimeInFuture = SystemClock.elapsedRealtime() + millisLeft;
		handler.post(tick);
	}

	public synchronized void pause() {
		if (!running) return;
		running = false;
		handler.removeCallbacks(tick);
		millisLeft = Math.max(0, stopTimeInFuture - SystemClock.elapsedRealtime());
	}

	public synchronized void cancel() {
		running = false;
		handler.removeCallbacks(tick);
		millisLeft = millisInFuture;
	}
}

/*
 * Turns a beacon execution into a notification by passing the inherited notify method an intent
 * that opens AppSplashActivity.
 */
package com.zentetix.miacore.beacons.executions;

import android.content.Intent;

import com.zentetix.miacore.beacons.Executor;
import com.zentetix.miacore.core.AppSplashActivity;

public class LocalNotificationExecution extends BaseExecution {

	public LocalNotificationExecution(Executor executor) {
		super(executor);
	}

	@Override
	public void execute() {
		notify(new Intent(executor.getContext(), AppSplashActivity.class));
	}
}

package com.zentetix.miacore.beacons.executions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zentetix.miacore.beacons.Executor;
import com.zentetix.miacore.core.UIService;


/**
 * Opens the action's target URL in a viewer app. It does so at once when an activity is visible,
 * else through a notification.
 */
public class ExternalUrlExecution extends BaseExecution {

	public ExternalUrlExecution(Executor executor) {
		super(executor);
	}

	@Override
	public void execute() {
		// Uri.parse does not validate, so a malformed URL only fails when an app tries to open it.
		Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(executor.getTarget_url()));
		Activity currentActivity = UIService.getVisibleActivity();
		if (currentActivity != null) {
			// In the foreground the URL is opened at once
			currentActivity.startActivity(urlIntent);
		} else {
			// In the background a notification opens the URL when tapped
			notify(urlIntent);
		}
	}
}

package com.zentetix.miacore.beacons.executions;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.NotificationCompat.Builder;

import com.zentetix.miacore.R;
import com.zentetix.miacore.beacons.Executor;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.utils.Utils;

import java.util.Random;

public class ExternalUrlExecution extends BaseExecution {

	public ExternalUrlExecution(Executor executor) {
		super(executor);
	}

	@Override
	public void execute() {
		Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(executor.getTarget_url()));
		Activity currentActivity = UIService.getVisibleActivity();
		if (currentActivity != null) {
			// In the foreground the URL is opened at once
			currentActivity.startActivity(urlIntent);
		} else {
			// In the background a notification opens the URL when tapped
			NotificationManager nm = (NotificationManager) executor.getContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent contentIntent = PendingIntent.getActivity(executor.getContext(), new Random().nextInt(), urlIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new Builder(executor.getContext())
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(executor.getAlert_title())
					.setContentText(executor.getAlert_body()).setWhen(System.currentTimeMillis())
					.setDefaults(Notification.DEFAULT_ALL)
					.setLights(Color.GREEN, 500, 500)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setGroupSummary(true)
					.setGroup(executor.getAction_id())
					.setStyle(new NotificationCompat.BigTextStyle().bigText(executor.getAlert_body())).build();
			nm.notify(Utils.transformStringId(executor.getAction_id()), notification);
		}
	}
}

/*
 * Base for beacon action executions: subclasses implement execute, and notify posts a notification
 * built from the executor's context, alert title and alert body that launches the given intent
 * when tapped. The notification is grouped under the action id and cancels itself on tap.
 */
package com.zentetix.miacore.beacons.executions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.NotificationCompat.Builder;

import com.zentetix.miacore.R;
import com.zentetix.miacore.beacons.Executor;
import com.zentetix.miacore.utils.Utils;

import java.util.Random;

/**
 * One way of running a beacon action; the executor holds the action's parsed arguments.
 */
public abstract class BaseExecution {

	protected Executor executor;

	public BaseExecution(Executor executor) {
		this.executor = executor;
	}

	public abstract void execute();

	/** Posts the action's alert as a notification that opens target when tapped. */
	protected void notify(Intent target) {
		NotificationManager nm = (NotificationManager) executor.getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A random request code keeps this PendingIntent apart from those of earlier
		// notifications, so FLAG_UPDATE_CURRENT does not overwrite their targets.
		PendingIntent contentIntent = PendingIntent.getActivity(executor.getContext(), new Random().nextInt(), target,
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
		// The notification id comes from the action id through Utils.transformStringId; an equal
		// id posted again replaces the earlier notification in NotificationManager.
		nm.notify(Utils.transformStringId(executor.getAction_id()), notification);
	}
}

/*
 * Turns an action map into a system notification that, when tapped, opens the splash activity with
 * the target controller and action id as extras. showNotification goes ahead only while an
 * activity is visible. It pulls the title, body, controller and id from the action's args map and
 * hands them to generateNotification. generateNotification fills in defaults, closes the current
 * root navigation activity and posts the notification.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class LocalNotificationManager {
	
	@SuppressWarnings("unchecked")
	public static boolean showNotification(HashMap<String, Object> action) {
		
		Activity lastActivity = UIService.getVisibleActivity();
		
		// to ensure application is visible/focused
		if (lastActivity==null)
			return false;

		String activityToLaunch = "";
		Map<String, Object> args = new LinkedTreeMap<String, Object>();

		try {
			
			// The args entry must be a Gson LinkedTreeMap, and any other map type makes the call
			// return false. A missing entry gives null; the title lookup below then fails and also
			// returns false.
			args = (LinkedTreeMap<String, Object>) action.get("args");
			
		} 
		catch (Exception e)
		{
			return false;
		}

		try {
				activityToLaunch = (String) args.get("controller_class");
		} 
		catch (Exception e) 
		{
				e.printStackTrace();
		}

		String id = "";
		if (args!=null)
			id = (String)args.get("action_id");

		String title = "", msg = "";
		try {
			
			title = (String) args.get("alert_title");
			msg = (String) args.get("alert_body");
		} 
		catch (Exception e)
		{
			return false;
		}
		
		if (title==null || title.length() == 0)
			title = lastActivity.getResources().getString(R.string.app_name);
		
		generateNotification(lastActivity, activityToLaunch, id, title, msg);
		return true;
	}
	
	private static void generateNotification(Activity context, String activityToLaunch, String id, String title, String message) 
	{
		if (context == null)
			return;

		long when = System.currentTimeMillis();

		if (activityToLaunch == null)
			activityToLaunch = "";

		if (id == null || id.length() == 0)
			id = "0";

		if (title == null)
			title = "";

		if (message == null)
			message = "";

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// At most one root activity is finished, chosen by the active navigation mode in this
		// order.
		if (NavigationHelper.isMenuNavigation() && SlidingNavigationActivity.getMenuActivity() != null) 
		{
			SlidingNavigationActivity.getMenuActivity().finish();
		}
		else if (NavigationHelper.isDashBoardNavigation() && DashBoardActivity.getDashBoardActivity() != null) 
		{
			DashBoardActivity.getDashBoardActivity().finish();
		}
		else if (NavigationHelper.isTabBarNavigation() && AppTabBarActivity.getAppTabBarActivity() != null) 
		{
			AppTabBarActivity.getAppTabBarActivity().finish();
		}

		Logger.onChannel(Channel.DEBUG, "@ BEACONS : activityToLaunch : " + activityToLaunch);
		Logger.onChannel(Channel.DEBUG, "@ BEACONS : id : " + id);

		Intent notificationIntent = new Intent(context, AppSplashActivity.class);
		// The splash activity receives the controller class under "c" and the action id under
		// "id".
		Utils.copyBundleValue("c", activityToLaunch, notificationIntent);
		Utils.copyBundleValue("id", id, notificationIntent);

		// The request code follows the notification id, so each notification keeps its own
		// PendingIntent and its current extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, Utils.transformStringId(id), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Set the info for the views that show in the notification panel.

		Notification notification = new android.support.v7.app.NotificationCompat.Builder(context)
		.setSmallIcon(getIconRes(context))  		  // the status icon
		.setContentTitle(title) 			          // the label of the entry
		.setContentText(message)  			          // the contents of the entry
		.setWhen(when) 						          // the timestamp for the entry
		.setDefaults(Notification.DEFAULT_ALL) 		  // default sound, vibration and lights
		.setLights(Color.GREEN, 500, 500)             // green light flash
		.setContentIntent(contentIntent) 			  // the intent to start if users clicks on
		.setAutoCancel(true)    				      // clear once used
		.setStyle(new NotificationCompat.BigTextStyle().bigText(message)) // expand to whole text message
		.build();

		// The notification is posted under the same transformed id used as the request code above;
		// actions without an id all pass "0".
		notificationManager.notify(Utils.transformStringId(id), notification);


	}
	
	private static int getIconRes(Context context){
        // The library's own launcher drawable is tried first. Only if its id is 0 is an
        // ic_launcher drawable looked up by name in the app's package.
        int notificationIconRes = com.zentetix.miacore.R.drawable.ic_launcher;
        Logger.onChannel(Channel.DEBUG, "@ BEACONS getIconRes : " + notificationIconRes);
        if(notificationIconRes == 0 && context!=null){
        	notificationIconRes = context.getApplicationContext().getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
        	Logger.onChannel(Channel.DEBUG, "@ BEACONS getIconRes FOUND IN RESOURCES: " + notificationIconRes);
        }
        return notificationIconRes;
    }

}

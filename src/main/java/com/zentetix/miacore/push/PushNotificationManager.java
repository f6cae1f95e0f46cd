/*
 * Asks the user, once per app, whether to enable push notifications, and registers the device with
 * GCM and with the application server. requirePermission reads the per-package "Requested" flag
 * and, if it is unset, shows a dialog. Yes stores "Granted" and calls registerUser, while No
 * stores both flags and reports false. Once the flag is set, later calls either register directly
 * or make a daily-access loyalty call and report false. Every branch of registerUser, including
 * its exception handler, ends by setting "Requested", making the loyalty call and reporting the
 * stored "Granted" flag to the callback.
 */
package com.zentetix.miacore.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gcm.GCMRegistrar;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.core.AppPreference;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.ApplicationUtils;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;

public class PushNotificationManager {
	
	private Activity activity;
	
	private PushNotificationManagerCallback callback;
	
	public PushNotificationManager(Activity activity, PushNotificationManagerCallback callback) {
		this.activity = activity;
		this.callback = callback;
		// The manifest is checked for GCM at construction, before any dialog or registration runs.
		GCMRegistrar.checkManifest(activity);
	}
	
	public void requirePermission() {
		// The "Requested" flag is stored per package name, so the dialog shows once per app; once
		// it is true, the stored answer is used without asking.
		boolean askForPermission = AppPreference.getInstance(activity).getBoolean("askUserforPermissionNotificationRequested" + ApplicationUtils.getPackageName(activity));
		Logger.onChannel(Channel.DEBUG, "@ PERMISSION ASKED ON askUserforPermissionNotificationRequested" + ApplicationUtils.getPackageName(activity) + " ? "
				+ askForPermission);
		if (!askForPermission) {
			try {
				// With a null or finishing activity no dialog is shown and the callback is not
				// invoked. "Requested" stays unset, so the next call asks again.
				if (activity != null && !activity.isFinishing()) {
					Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: ACTIVITY VALID, BUILDING ALERTDIALOG");
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
					// Not cancelable, so the dialog can only be closed through Yes or No, and each
					// of them records an answer.
					alertDialog.setCancelable(false);
					Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: BUILDING TITLE");
					alertDialog.setTitle(R.string.notification_title);
					Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: BUILDING MESSAGE");
					String app_name = activity.getResources().getString(R.string.app_name);
					// The notification_message resource is formatted with the app name as its
					// argument.
					alertDialog.setMessage(activity.getResources().getString(R.string.notification_message, app_name));
					Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: BUILDING POSITIVE BUTTON");
					alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Yes stores only "Granted". "Requested" is set later by whichever
								// branch of registerUser runs.
								AppPreference.getInstance(activity).putBoolean("askUserforPermissionNotificationGranted" + ApplicationUtils.getPackageName(activity), true);
								registerUser();
							} catch (Exception e) {
								e.printStackTrace();
							}
							dialog.dismiss();
						}
					});
					Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: BUILDING NEGATIVE BUTTON");
					alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Both flags are stored so later calls skip the dialog and take the
							// declined path. The callback then reports the stored false.
							AppPreference.getInstance(activity).putBoolean("askUserforPermissionNotificationRequested" + ApplicationUtils.getPackageName(activity), true);
							AppPreference.getInstance(activity).putBoolean("askUserforPermissionNotificationGranted" + ApplicationUtils.getPackageName(activity), false);
							dialog.dismiss();
							if (callback != null) {
								callback.onRequestDone(AppPreference.getInstance(activity).getBoolean("askUserforPermissionNotificationGranted" + ApplicationUtils.getPackageName(activity)));
							}
						}
					});
					Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: SHOWING!");
					// The finishing state is checked again just before showing, because the
					// activity may have begun finishing while the dialog was being built.
					if (!activity.isFinishing()) {
						alertDialog.show();
					}
				}
			} catch (Exception e) {
				Logger.onChannel(Channel.DEBUG, "@ PUSH-NOTIFICATIONS: EXCEPTION!");
				e.printStackTrace();
			}
		} else {
			if (AppPreference.getInstance(activity).getBoolean("askUserforPermissionNotificationGranted" + ApplicationUtils.getPackageName(activity))) {
				registerUser();
			} else {
				// The user declined earlier, so there is no registration, but the daily-access
				// loyalty call still happens.
				LoyaltyManager.loyaltyCall(activity, null, LoyaltyManager.CallType.DAILY_ACCESS);
				if (callback != null) {
					callback.onRequestDone(false);
				}
			}
		}
	}

	/**
	 * Picks a branch by whether GCM has a cached registration id and whether it is already
	 * registered on the server. The callback does not wait for the GCM result.
	 */
	public void registerUser() {
		try {
			final String regId = GCMRegistrar.getRegistrationId(MIABundle.getInstance().getApplicationContext());
			Logger.onChannel(Channel.DEBUG, "@ registration id : " + regId);
			// No id is cached yet, so registration with GCM is started using the sender id from
			// resources.
			if (regId.equals("")) {
				// GCM registration id not cached
				Logger.onChannel(Channel.DEBUG, "@ registration id is empty");
				GCMRegistrar.register(activity, activity.getResources().getString(R.string.gcm_sender_id));
				AppPreference.getInstance(activity).putBoolean("askUserforPermissionNotificationRequested" + ApplicationUtils.getPackageName(activity), true);
				LoyaltyManager.loyaltyCall(activity, null, LoyaltyManager.CallType.DAILY_ACCESS);
				if (callback != null) {
					callback.onRequestDone(AppPreference.getInstance(activity).getBoolean("askUserforPermissionNotificationGranted" + ApplicationUtils.getPackageName(activity)));
				}
			} else {
				// Already known to the server, yet register is still called again with the sender
				// id before the usual completion steps.
				if (GCMRegistrar.isRegisteredOnServer(activity)) {
					Logger.onChannel(Channel.DEBUG, "@ user already registered on server");
					GCMRegistrar.register(activity, activity.getResources().getString(R.string.gcm_sender_id));
					AppPreference.getInstance(activity).putBoolean("askUserforPermissionNotificationRequested" + ApplicationUtils.getPackageName(activity), true);
					LoyaltyManager.loyaltyCall(activity, null, LoyaltyManager.CallType.DAILY_ACCESS);
					if (callback != null) {
						callback.onRequestDone(AppPreference.getInstance(activity).getBoolean("askUserforPermissionNotificationGranted" + ApplicationUtils.getPackageName(activity)));
					}
				} else {
					// Registration id is known but not yet on the application server:
					// register it there (with the user_id) in the background.
					TaskBuilder mTask = new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {

						@Override
						public void doWork() {
							Logger.onChannel(Channel.DEBUG, "@ registering user to server");
							// The user id comes from a string resource and is sent together with
							// the GCM registration id.
							Utils.register(activity, activity.getResources().getString(R.string.user_id), regId);
						}
					}).addPostOperation(new TaskBuilder.PostOperation() {

						@Override
						public void doWork() {
							AppPreference.getInstance(activity).putBoolean("askUserforPermissionNotificationRequested" + ApplicationUtils.getPackageName(activity), true);
							LoyaltyManager.loyaltyCall(activity, null, LoyaltyManager.CallType.DAILY_ACCESS);
							if (callback != null) {
								callback.onRequestDone(AppPreference.getInstance(activity).getBoolean("askUserforPermissionNotificationGranted" + ApplicationUtils.getPackageName(activity)));
							}
						}
					});
					// The flag, loyalty call and callback are attached as the post operation
					// rather than run here, so they follow the server registration.
					mTask.build().run();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure still marks "Requested", so the dialog is not shown again, and still
			// reports to the callback, so the caller gets an answer from this method.
			AppPreference.getInstance(activity).putBoolean("askUserforPermissionNotificationRequested" + ApplicationUtils.getPackageName(activity), true);
			LoyaltyManager.loyaltyCall(activity, null, LoyaltyManager.CallType.DAILY_ACCESS);
			if (callback != null) {
				callback.onRequestDone(AppPreference.getInstance(activity).getBoolean("askUserforPermissionNotificationGranted" + ApplicationUtils.getPackageName(activity)));
			}
		}
	}
	
	public PushNotificationManagerCallback getCallback() {
		return callback;
	}

	/**
	 * Every use of callback is null-checked, so setting null just silences reports.
	 */
	public void setCallback(PushNotificationManagerCallback callback) {
		this.callback = callback;
	}

	public interface PushNotificationManagerCallback {
		/**
		 * The granted argument is the stored "Granted" flag, except on the declined path in
		 * requirePermission, which passes a literal false.
		 */
		public void onRequestDone(boolean granted);
	}

}

/*
 * Handles a beacon action that asks to show a controller, and picks one of three paths from the
 * executor's controller class and the activity in the foreground. An "AchievementDialog" action,
 * matched ignoring case, reads templates and the action's name, value and message from nested
 * argument maps. It posts them from the background to a loyalty endpoint and shows an action
 * dialog when the reply succeeds. Otherwise, if a fitting activity is visible, the controller
 * opens on top of it, unless that same controller with the same uniqueid is already showing. In
 * every other case a notification is posted, and tapping it launches AppSplashActivity with extras
 * that name the controller.
 */
package com.zentetix.miacore.beacons.executions;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.NotificationCompat.Builder;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.beacons.Executor;
import com.zentetix.miacore.core.AppSplashActivity;
import com.zentetix.miacore.core.FacebookRegistrationActivity;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.LoginViewActivity;
import com.zentetix.miacore.core.LoginViewActivityNew;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.PasswordRecoverActivity;
import com.zentetix.miacore.core.RegistrationViewActivity;
import com.zentetix.miacore.core.RegistrationViewActivityNew;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.ClassUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowControllerExecution extends BaseExecution {

	public ShowControllerExecution(Executor executor) {
		super(executor);
	}

	@Override
	public void execute() {
		// Read once before branching; a null result sends every non-achievement action to the
		// notification branch.
		Activity currentActivity = UIService.getVisibleActivity();
		// Achievement dialogs are reported to the loyalty endpoint, which then triggers the dialog
		if (executor.getController_class().equalsIgnoreCase("AchievementDialog")) {
			for (Map.Entry<String, Object> entry : executor.getController_args().entrySet()) {
				Logger.onChannel(Channel.DEBUG, "AchievementDialog > Entry > {" + entry.getKey() + "=" + (entry.getValue() != null ? entry.getValue().toString() : "<null>") + "}");
			}
			// Each field starts as an empty string, so a missing or null key sends an empty string
			// to the endpoint and the dialog.
			String animation_tmpl = "";
			String ui_tmpl = "";
			String value = "";
			String message = "";
			String name = "";
			if(executor.getController_args().containsKey("ui_tmpl") && executor.getController_args().get("ui_tmpl") != null)
				ui_tmpl = (String) executor.getController_args().get("ui_tmpl");
			if(executor.getController_args().containsKey("animation_tmpl")&& executor.getController_args().get("animation_tmpl") != null)
				animation_tmpl = (String) executor.getController_args().get("animation_tmpl");
			// The "action" argument and its "args" entry must be LinkedTreeMap instances for these
			// casts to succeed.
			if(executor.getController_args().containsKey("action") && executor.getController_args().get("action") != null && ((LinkedTreeMap)executor.getController_args().get("action")).containsKey("name") && ((LinkedTreeMap)executor.getController_args().get("action")).get("name") != null)
				name = (String) ((LinkedTreeMap)executor.getController_args().get("action")).get("name");
			if(executor.getController_args().containsKey("action") && executor.getController_args().get("action") != null && ((LinkedTreeMap)executor.getController_args().get("action")).containsKey("args") && ((LinkedTreeMap)executor.getController_args().get("action")).get("args") != null 
				) {
				if(((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).containsKey("value") && ((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("value") != null) {
					// Numbers become whole-number strings: Integer 5 gives "5", and Double 5.7
					// gives "5" because intValue truncates; a value of any other type leaves "".
					if(((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("value") instanceof Integer)
						value = ((Integer)((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("value")).intValue()+"";
					else if(((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("value") instanceof Double)
						value = ((Double)((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("value")).intValue()+"";
					else if(((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("value") instanceof String)
						value = (String)((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("value");
				}
				// The message uses the same conversion, so a numeric 3.0 becomes "3".
				if(((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).containsKey("message") && ((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("message") != null) {
					if(((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("message") instanceof Integer)
						message = ((Integer)((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("message")).intValue()+"";
					else if(((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("message") instanceof Double)
						message = ((Double)((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("message")).intValue()+"";
					else if(((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("message") instanceof String)
						message = (String)((LinkedTreeMap)((LinkedTreeMap)executor.getController_args().get("action")).get("args")).get("message");
				}
				
			}
			// The task keeps the raw message for the dialog, while the request below sends the
			// UTF-8 encoded form.
			AchievementDialogTask task = new AchievementDialogTask(executor.getContext(), ui_tmpl,animation_tmpl,name, value, message);
			// The request sends the application_id from the object store as userid, the action
			// name as channel, and the fixed task "trackshare".
			task.prepareEndpoint(
					"https://api.backend.example/v2/loyalty/loyaltymanager.php", SessionProvider.getSessionToken(executor.getContext()), executor.getObjectStore().get("application_id", String.class),
					StringUtils.encodeUTF8(message), name, value,
					"trackshare");
			// THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
			// queueing on the default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// Open the controller on top of the visible activity unless it is already showing
		else if (currentActivity != null && !Utils.hasBundleValue(currentActivity.getIntent(), "isChild") && !(currentActivity instanceof LoginViewActivity) 
				&& !(currentActivity instanceof LoginViewActivityNew) && !(currentActivity instanceof RegistrationViewActivity) 
				&& !(currentActivity instanceof RegistrationViewActivityNew) && !(currentActivity instanceof FacebookRegistrationActivity) 
				&& !(currentActivity instanceof PasswordRecoverActivity)) {  
			// Opening is skipped only when the simple class name and the uniqueid both match. The
			// defaults "-1" and "-2" mean that two missing ids never count as a match. For
			// example, a visible ProductActivity with uniqueid 7 and a controller
			// "productactivity" with uniqueid 7 opens nothing, while uniqueid 8 opens a new
			// screen.
			if( currentActivity.getClass() == null ||
					!(currentActivity.getClass().getSimpleName().equalsIgnoreCase(executor.getController_class())
							&& (Utils.getBundleValue(currentActivity.getIntent(), "uniqueid") != null ? Utils.getBundleValue(currentActivity.getIntent(), "uniqueid").toString() : "-1").equalsIgnoreCase( (executor.getController_args() != null && executor.getController_args().containsKey("uniqueid") && executor.getController_args().get("uniqueid") != null ? executor.getController_args().get("uniqueid").toString() : "-2"))
							)
					) {              
				// The target class is resolved by mapping the controller name to a section and
				// back to an activity name, then asking the Controller factory for its class.
				Intent newIntent = new Intent(executor.getContext(), Factory.of(Controller.class).getControllerClass(ClassUtils.getActivityFromSection(ClassUtils.getSectionFromActivity(executor.getController_class()))));
				// All controller args become intent extras. The "isChild" flag then marks the new
				// screen, so later executions that find it visible fail the check above and post a
				// notification instead of stacking another screen.
				Utils.copyBundleValues(HashMapUtils.linkedTreeMapToHashMap(executor.getController_args()), newIntent);  
				Utils.copyBundleValue("isChild", true, newIntent);
				// The start goes through NavigationFactory so it can follow any permission
				// requests.
				NavigationFactory.getInstance().startActivityAfterPermissionRequests(currentActivity, newIntent);
			}            
		}
		else
		{
			// No suitable foreground activity: post a notification that opens the controller
			NotificationManager nm = (NotificationManager) executor.getContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Tapping the notification opens the splash screen, which receives the controller
			// class as "c", its section as "ctrl" and the uniqueid as "id".
			Intent notificationIntent = new Intent(executor.getContext(), AppSplashActivity.class);

			notificationIntent.putExtra("c", Factory.of(Controller.class).getControllerClass( ClassUtils.getActivityFromSection(ClassUtils.getSectionFromActivity(executor.getController_class())) ) );

			notificationIntent.putExtra("ctrl",
					 ClassUtils.getSectionFromActivity( executor.getController_class()) );

			// Falls back to "0" when uniqueid is absent or null.
			notificationIntent.putExtra("id",executor.getController_args().get("uniqueid")!=null?executor.getController_args().get("uniqueid").toString() : "0");

			// With CLEAR_TOP and SINGLE_TOP, an existing splash instance in the task gets the
			// intent, and the activities above it are cleared, instead of a second splash being
			// created.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// A random request code keeps each PendingIntent distinct; otherwise
			// FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications that share a
			// code.
			PendingIntent contentIntent = PendingIntent.getActivity(executor.getContext(),
					new Random().nextInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The notification is a group summary keyed by the action id, and BigTextStyle lets
			// the full body show when it is expanded.
			Notification notification = new Builder(executor.getContext()).setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(executor.getAlert_title())
					.setContentText(executor.getAlert_body()).setWhen(System.currentTimeMillis())
					.setDefaults(Notification.DEFAULT_ALL)
					.setLights(Color.GREEN, 500, 500)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setGroupSummary(true)
					.setGroup(executor.getAction_id())
					.setStyle(
							new NotificationCompat.BigTextStyle().bigText(executor
									.getAlert_body())).build();
			// The id is derived from the action id, so posting the same action again replaces its
			// notification rather than adding one.
			nm.notify(Utils.transformStringId(executor.getAction_id()), notification);
		}
	}

	/**
	 * Holds the dialog data for one achievement; prepareEndpoint must run before execution,
	 * because doInBackground reads url and params.
	 */
	private class AchievementDialogTask extends AsyncTask<Void,Void,Void> {

		private Context context;
		private String ui_tmpl;
		private String animation_tmpl;
		private String name;
		private String value;
		private String message;

		private String url;

		public AchievementDialogTask(Context context, String ui_tmpl, String animation_tmpl, String name, String value, String message) {
			this.context = context;
			this.ui_tmpl = ui_tmpl;
			this.animation_tmpl = animation_tmpl;
			this.name = name;
			this.value = value;
			this.message = message;
		}	

		/**
		 * doInBackground's varargs parameter shadows this field, which is why that method refers
		 * to this.params.
		 */
		private List<NameValuePair> params;
		public void prepareEndpoint(String url,String token, String userid, String message, String channel, String value, String track){
			this.url = url;
			this.params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token",token));
			params.add(new BasicNameValuePair("userid",userid));
			params.add(new BasicNameValuePair("message",message));
			params.add(new BasicNameValuePair("channel",channel));
			params.add(new BasicNameValuePair("value",value));
			params.add(new BasicNameValuePair("task",track));
		}	

		@Override
		protected Void doInBackground(Void... params) {
			// The URL and every parameter are logged, but the token value is written as "***".
			Logger.onChannel(Channel.DEBUG, "Achievement > URL : "+url);
			for(NameValuePair nvp:this.params)
				Logger.onChannel(Channel.DEBUG, "Achievement > PARAM : "+nvp.getName()+"="+("token".equals(nvp.getName()) ? "***" : nvp.getValue()));
			// The HTTP task runs synchronously through run() on this AsyncTask's background
			// thread, not on a new thread.
			HttpBackgroundThread task = new HttpBackgroundThread(context, url, new HttpBackgroundThread.OnDownloadListener() {

				@Override
				public void onJSONDownloadListener(ResponseObject response, Class<?> classToParse, String downloadKey, String referrerId) {
					JSONObject json = null;
					// The response stream is buffered into bytes before it is parsed.
					byte[] bytes = Utils.wrapToByteArray(response.getInputStream());
					final ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
					
					Object resp = JSONParser.getInstance().parse(inputStream, classToParse);
					// The parser may return a String, which is parsed again, or a JSONObject; a
					// string that is not valid JSON leaves json null and shows nothing.
					if(resp instanceof String) {
						try {json = new JSONObject((String)resp);}catch (JSONException e1) {}
					} else if(resp instanceof JSONObject){
						json = (JSONObject)resp;
					}
					if (json != null) {
						// A reply counts as success when "code" is absent or reads "200" as text,
						// so a numeric 200 passes and 404 shows nothing.
						if(!json.has("code") || (json.opt("code") != null && json.opt("code").toString().equalsIgnoreCase("200"))) { 
							// The dialog appears only if an activity is visible when the reply
							// arrives.
							if (UIService.getVisibleActivity() != null) {
								// Value and message from the server replace the ones sent in the
								// request, using the same whole-number conversion; when the server
								// omits them, the request's values stay.
								if(json.has("value") && json.opt("value") != null) {
									if(json.opt("value") instanceof Integer)
										value = ((Integer)json.opt("value")).intValue()+"";
									else if(json.opt("value") instanceof Double)
										value = ((Double)json.opt("value")).intValue()+"";
									else if(json.opt("value") instanceof String)
										value = (String)json.opt("value");
								}
								if(json.has("message") && json.opt("message") != null) {
									if(json.opt("message") instanceof Integer)
										message = ((Integer)json.opt("message")).intValue()+"";
									else if(json.opt("message") instanceof Double)
										message = ((Double)json.opt("message")).intValue()+"";
									else if(json.opt("message") instanceof String)
										message = (String)json.opt("message");
								}
								// The dialog is shown with a null first argument and the chosen
								// templates.
								UIService.showActionDialog(null, message, value, animation_tmpl, ui_tmpl);
							}
						} 
					}
				}

				// Image callbacks are not used for this JSON request.
				@Override
				public void onImageDownloadComplete(ResponseObject response,
						int position, int divider, Class<?> viewToRefresh,
						String downloadKey, String referrerId) {}

				// Error responses are ignored, so a failed request shows no dialog and is not
				// retried.
				@Override
				public void onError(ResponseObject response,
						Class<?> classToParse, String referrerId) {}
			});
			// The prepared parameters go out as a POST body, and the reply is expected as JSON.
			task.setPostParams(this.params);
			task.setReq_mode("POST");
			task.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
			task.setTag("POST");
			task.run();
			return null;
		} 
	}   
}

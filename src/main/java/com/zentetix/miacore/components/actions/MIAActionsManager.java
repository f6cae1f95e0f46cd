/*
 * Turns an action JSON object into the matching action class and runs it at once. The action's
 * "class" string is compared, ignoring case, with six known names; the first match builds that
 * action with the given activity and listeners and calls execute on the calling thread. An unknown
 * or missing class does nothing and reports nothing to the listener.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;

import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONObject;

public class MIAActionsManager {
	/**
	 * Compared case-insensitively with the action's "class", so for example "servercall" selects
	 * ServerCallAction.
	 */
	private static String ACTION_SERVER_CALL_NAME 				= "ServerCall";
	private static String ACTION_SHOW_CONTROLLER_NAME 			= "ShowController";
	private static String ACTION_SHOW_DIALOG_NAME 				= "ShowAlert";
	private static String ACTION_FORM_SEND_NAME					= "FormSend";
	private static  String ACTION_FORM_SHOW_CONTROLLER_NAME 	= "FormShowController";
	private static  String ACTION_FORM_DIALOG_DISMISS 			= "AlertDismissController";

    public static void executeAction(Activity activity, JSONObject action, BaseAction.OnActionListener onActionListener, DispatcherListener messageDispatcherListener)
    {
		// optString gives an empty string when "class" is absent, so the comparisons below never
		// see null.
		String controllerClass = action.optString("class");
		Logger.onChannel(Channel.DEBUG,"# MIAActionsManager.executeAction = "+controllerClass);
		// Each branch returns right after execute; any network work or navigation then happens
		// inside the action, and results, if any, reach the caller through onActionListener rather
		// than a return value.
		if(controllerClass.equalsIgnoreCase(ACTION_SERVER_CALL_NAME))
		{
			Logger.onChannel(Channel.DEBUG,"# ACTION : ACTION_SERVER_CALL_NAME");
			ServerCallAction sca = new  ServerCallAction(action,activity,onActionListener,messageDispatcherListener);
			sca.execute();
			return;
		}
		else if(controllerClass.equalsIgnoreCase(ACTION_SHOW_CONTROLLER_NAME))
		{
			Logger.onChannel(Channel.DEBUG,"# ACTION : ACTION_SHOW_CONTROLLER_NAME");
			ShowControllerAction sca = new  ShowControllerAction(action,activity,onActionListener,messageDispatcherListener);
			sca.execute();
			return;
		}
		else if(controllerClass.equalsIgnoreCase(ACTION_SHOW_DIALOG_NAME))
		{
			Logger.onChannel(Channel.DEBUG,"# ACTION : ACTION_SHOW_DIALOG_NAME");
			ShowDialogAction showDialogAction = new  ShowDialogAction(action,activity,onActionListener,messageDispatcherListener);
			showDialogAction.execute();
			return;
		}
		else if(controllerClass.equalsIgnoreCase(ACTION_FORM_DIALOG_DISMISS))
		{
			Logger.onChannel(Channel.DEBUG,"# ACTION : ACTION_FORM_DIALOG_DISMISS");
			DismissControllerAction dca = new DismissControllerAction(action,activity,onActionListener,messageDispatcherListener);
			dca.execute();
			return;
		}
		else if(controllerClass.equalsIgnoreCase(ACTION_FORM_SEND_NAME))
		{
			Logger.onChannel(Channel.DEBUG,"# ACTION : ACTION_FORM_SEND_NAME");
			FormSendAction formSendAction = new  FormSendAction(action,activity,onActionListener,messageDispatcherListener);
			formSendAction.execute();
			return;
		}
		else if(controllerClass.equalsIgnoreCase(ACTION_FORM_SHOW_CONTROLLER_NAME))
		{
			Logger.onChannel(Channel.DEBUG,"# ACTION : ACTION_FORM_SHOW_CONTROLLER_NAME");
			FormShowControllerAction formShowControllerAction = new FormShowControllerAction(action,activity,onActionListener,messageDispatcherListener);
			formShowControllerAction.execute();
			return;
		}
	}
}

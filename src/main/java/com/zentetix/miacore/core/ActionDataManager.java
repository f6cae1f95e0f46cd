package com.zentetix.miacore.core;

import android.app.Activity;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds the execution policies for one action and passes them to the scheduler.
 */
public class ActionDataManager {
	
	/*
	 * An action is scheduled together with its execution policies:
	 * a date policy built from its "schedule" and last execution time,
	 * and an app policy built from its "app_policy".
	 */
	public static void executeAction(Activity activity,HashMap<String,Object>action){
		
		ArrayList<ActionExecutionPolicy> policies = new ArrayList<ActionExecutionPolicy>();
		
		// The action is expected to come from Gson parsing, where nested objects are
		// LinkedTreeMap; another map type would fail this cast.
		LinkedTreeMap<String,Object> schedule = (LinkedTreeMap<String,Object>)action.get(ActionExecutionPolicy.SCHEDULE_NAME);
		// The last run time is looked up by "action_id", so the date policy can evaluate the
		// schedule relative to it.
		String last_execution = SettingsManager.getInstance().getActionLastExecute((String)action.get("action_id"));
		DateActionExecutionPolicy date_policy = new DateActionExecutionPolicy(activity, schedule,last_execution);
		
		
		LinkedTreeMap<String,Object> app_policy_val = (LinkedTreeMap<String,Object>)action.get(ActionExecutionPolicy.APP_POLICY_NAME);
		AppActionExecutionPolicy app_policy = new AppActionExecutionPolicy(activity, app_policy_val);
		
				
		// Both policies are passed together with the action to ActionsScheduler.
		policies.add(date_policy);
		policies.add(app_policy);
		
		ActionsScheduler.scheduleActions(activity, policies,action);
		
	}
}

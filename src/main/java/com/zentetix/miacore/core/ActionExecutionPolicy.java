/*
 * Base of rules deciding whether a scheduled action may run. Each subclass keeps the given Context
 * and answers canExecute, and the static strings are key names.
 */
package com.zentetix.miacore.core;

import android.content.Context;

public abstract class ActionExecutionPolicy {

	public static String SCHEDULE_NAME = "schedule";
	public static String APP_POLICY_NAME = "app_policy";
	
	public static String DATE_RANGE_NAME = "date_range";
	public static String TIME_RANGE_NAME = "time_range";
	public static String REPEAT_RULE_NAME = "repeat_rule";
	protected Context context;

	public ActionExecutionPolicy(Context context){
		this.context = context;
	}
	
	public abstract boolean canExecute();
	
}

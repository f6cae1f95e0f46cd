/*
 * Opens the screen registered for an instance id, passing the action's controller_args to it as
 * string extras and marking it as a child screen. NavigationFactory supplies the intent and starts
 * it after any permission requests; if it has no intent for the id, nothing happens.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.core.NavigationFactory;

import java.util.Iterator;

import org.json.JSONObject;

public class FormShowControllerAction extends BaseAction {

	public FormShowControllerAction(JSONObject action, Activity activity, OnActionListener onActionListener, DispatcherListener dispatcherListener) {
		super(action, activity, onActionListener, dispatcherListener);
	}

	@Override
	public void execute() {
		JSONObject args = action.optJSONObject("args");
		JSONObject controller_args = args.optJSONObject("controller_args");
		// Without an instance_id the id "0" is used.
		String instance_id = args.has("instance_id")?args.optString("instance_id"):"0";
		Intent intent = NavigationFactory.getInstance().getIntentByInstance(activity, instance_id);
		if(intent!=null&&controller_args!=null&&controller_args.length()>0)
		{
			@SuppressWarnings("unchecked")
			Iterator<String> keys = controller_args.keys();
			while(keys.hasNext()){
				String key = keys.next();
				Object value = controller_args.opt(key);
				// Only strings and Integer, Float or Double values keep their value; any other
				// type, such as a boolean, is put as an empty string, so {"n":5, "ok":true} gives
				// n="5" and ok="".
				String val_s = "";
				if(value instanceof String)
					val_s =  (String)value;
				if(value instanceof Integer)
					val_s = String.valueOf((int) value);
				if(value instanceof Float)
					val_s = String.valueOf((float) value);
				if(value instanceof Double)
					val_s = String.valueOf((double) value);
				intent.putExtra(key, val_s);
			}
		}
		
		if(intent!=null)
		{
			// These extras are added after controller_args, so they replace any argument with the
			// same key; formFieldDetailName is passed on from the current activity's intent.
			intent.putExtra("isChild", true);

            String fieldName = activity.getIntent().getStringExtra("formFieldDetailName");
            intent.putExtra("formFieldDetailName", fieldName);

            intent.putExtra("visible", "YES");

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NavigationFactory.getInstance().startActivityAfterPermissionRequests(activity,intent);
		}
	}
}

/*
 * Shows an OK dialog whose title and message come from the action's args, and closes the current
 * activity once the user presses OK.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.content.DialogInterface;

import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.utils.UXUtils;

import org.json.JSONObject;

public class DismissControllerAction extends BaseAction {

	/**
	 * Both stay empty unless the constructor finds args; optString yields an empty string for a
	 * missing key, so neither becomes null.
	 */
	private String title = "";
	private String message = "";
	
	
	public DismissControllerAction(JSONObject action, Activity activity, OnActionListener onActionListener, DispatcherListener dispatcherListener) {
		super(action, activity, onActionListener, dispatcherListener);
		
		if(action!=null)
		{
			JSONObject args = action.optJSONObject("args");
			if(args!=null)
			{
				title = args.optString("title");
				message = args.optString("message");
			}
		}
	}

	@Override
	public void execute() {
		UXUtils.showOkDialog(activity, (title!=null&&title.length()>0)?title:"",(message!=null&&message.length()>0)?message:"", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The OK press dismisses the dialog and then finishes the activity the action was
				// built with.
				dialog.dismiss();
				activity.finish();
			}
		});

	}

}

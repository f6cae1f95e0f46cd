/*
 * Base of actions configured by a JSON object: subclasses implement execute, may report the
 * outcome through onActionListener, and may send messages through dispatcherListener.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.content.Context;

import com.zentetix.miacore.components.listeners.DispatcherListener;

import org.json.JSONObject;

/**
 * An action described by JSON ("class", "args"), run by {@link MIAActionsManager}.
 */
public abstract class BaseAction {

	protected JSONObject action;
	protected Activity activity;
	protected Context context;
	protected OnActionListener onActionListener;
	protected DispatcherListener dispatcherListener;

	public BaseAction(JSONObject action, Activity activity, OnActionListener onActionListener, DispatcherListener dispatcherListener) {
		// Delegates to the Context constructor and then also keeps the activity. Built through the
		// other constructor, activity stays null, so subclasses given a plain context must not
		// rely on it.
		this(action, (Context) activity, onActionListener, dispatcherListener);
		this.activity = activity;
	}

	public BaseAction(JSONObject action, Context context, OnActionListener onActionListener, DispatcherListener dispatcherListener) {
		this.action = action;
		this.context = context;
		this.onActionListener = onActionListener;
		this.dispatcherListener = dispatcherListener;
	}

	public abstract void execute();

	/**
	 * Listener told of the result of an action.
	 */
	public interface OnActionListener {

		/**
		 * Takes the response string of a successful action; onActionFail takes the one of a failed
		 * action.
		 */
		void onActionComplete(String response);

		void onActionFail(String response);
	}
}

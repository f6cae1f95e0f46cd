/*
 * Base of server-described controls: the constructor stores the context, component JSON,
 * identifiers, properties and dispatcher. Subclasses build the view, apply the hosting component's
 * style and answer messages. They also follow the host's resume, pause and destroy.
 */
package com.zentetix.miacore.components.uicontrol;

import android.content.Context;
import android.view.View;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.base.MIABaseComponent;

import org.json.JSONObject;

/**
 * A UI control delivered from server (see {@link UIMapper}): it builds its view from its
 * properties and reports its events through {@link UIActions}.
 */
public abstract class UIControl
{
	protected Context context;
	protected JSONObject component;
	/**
	 * Callback into the hosting component for clicks, editor actions and signals.
	 */
	protected UIActions uiActions;
	protected String ui_view_identifier;
	protected String ui_view_name;
	protected JSONObject ui_view_properties;
	/**
	 * Dispatcher the control can use to reach other components.
	 */
	protected MIADispatcher miaDispatcher;

	public UIControl(Context context,
			JSONObject component, UIActions uiActions,
			String ui_view_identifier, String ui_view_name,
			JSONObject ui_view_properties,
			MIADispatcher miaDispatcher)
	{
		this.context = context;
		this.component = component;
		this.uiActions = uiActions;
		this.ui_view_identifier = ui_view_identifier;
		this.ui_view_name = ui_view_name;
		this.ui_view_properties = ui_view_properties;
		this.miaDispatcher = miaDispatcher;
	}

	public abstract View getView();

	public abstract void styleView(MIABaseComponent miaBaseComponent);

	/**
	 * Handles a message addressed to the control; the returned object is its answer.
	 */
	public abstract Object onMessageRecived(String componentId, String componentName, Object message);

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onDestroy();
}

/*
 * Supplies an empty plain View as a UI control. getView creates the View once and returns the same
 * instance afterwards, and styleView hands it to the component's styler. Messages and lifecycle
 * calls leave it unchanged.
 */
package com.zentetix.miacore.components.uicontrol;

import android.content.Context;
import android.view.View;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.base.MIABaseComponent;

import org.json.JSONObject;

public class DefaultUIControl extends UIControl
{
	private View container;
	
	public DefaultUIControl(Context context,
			JSONObject component, UIActions uiActions,
			String ui_view_identifier, String ui_view_name,
			JSONObject ui_view_properties,
			MIADispatcher miaDispatcher)
	{
		super(context, component, uiActions, ui_view_identifier, ui_view_name, ui_view_properties,
				miaDispatcher);
	}

	@Override
	public View getView() 
	{
		// The View is created here on first use, so getView must run before styleView; styleView
		// styles whatever container holds at that moment.
		if (container == null)
		{
			container = new View(context);
			
		}
		else
			return container;
		
		return container;
	}

	@Override
	public void styleView(MIABaseComponent miaBaseComponent) 
	{
		miaBaseComponent.styleComponent(container);
	}

	@Override
	public Object onMessageRecived(String componentId, String componentName,
			Object message) 
	{
		// No message changes this control, and the reply is always null.
		return null;
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onDestroy() {
		
	}
}

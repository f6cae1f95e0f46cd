/*
 * Shows one centred, localized text from the component's JSON inside a vertical LinearLayout. Text
 * and focus changes of that TextView are reported to UIActions as editing events. getView builds
 * the views once, and styleView passes the label to the component's own styler, so styleView must
 * follow getView.
 */
package com.zentetix.miacore.components.uicontrol;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.utils.StringUtils;

import org.json.JSONObject;

public class MIAUILabel extends UIControl
{
	private TextView label;
	private LinearLayout inner;

	public MIAUILabel(Context context,
			JSONObject component, UIActions uiActions,
			String ui_view_identifier, String ui_view_name,
			JSONObject ui_view_properties,
			MIADispatcher miaDispatcher) 
	{
		super(context, component, uiActions, ui_view_identifier, ui_view_name,ui_view_properties,
				miaDispatcher);
	}

	@Override
	public View getView() 
	{
		if (inner == null)
		{
			inner = new LinearLayout(context);
			inner.setOrientation(LinearLayout.VERTICAL);
			inner.setGravity(Gravity.CENTER);
			inner.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		}

		if (label == null)
		{
			label = new TextView(context);

			RelativeLayout.LayoutParams label_params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 
					LayoutParams.WRAP_CONTENT);

			label_params.addRule(RelativeLayout.CENTER_IN_PARENT);

			label.setLayoutParams(label_params);
			label.setGravity(Gravity.CENTER);

			inner.addView(label);
			
			try
			{
				// The text comes from args.ui_view_properties.text. If args or ui_view_properties
				// is missing, the call throws and is caught, and the label stays empty.
				label.setText(StringUtils.localizeRaw(context, component.optJSONObject("args").optJSONObject("ui_view_properties").optString("text")));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			try
			{
				// The colour is parsed from the same text property. If ColorParser throws, the
				// error is printed and the default colour stays.
				label.setTextColor(ColorParser.parseColor(component.optJSONObject("args").optJSONObject("ui_view_properties").optString("text")));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The watcher is added after the initial setText, so only later changes fire events.
			// Each change fires these three events in order.
			label.addTextChangedListener(new TextWatcher() 
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					uiActions.fireEvent("onEditingChanged", null);
					uiActions.fireEvent("onAnyEditingEvent", null);
					uiActions.fireEvent("onAnyEvent", null);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) 
				{

				}

				@Override
				public void afterTextChanged(Editable s) 
				{

				}
			});

			label.setOnFocusChangeListener(new OnFocusChangeListener() 
			{
				// Holds the focus state seen when the listener is created. A callback that repeats
				// the current state fires nothing, and each real change fires its begin or end
				// event once.
				private boolean hasFocus = label.hasFocus();

				@Override
				public void onFocusChange(View v, boolean hasFocus) 
				{
					if (this.hasFocus != hasFocus) 
					{
						this.hasFocus = hasFocus;

						uiActions.fireEvent( hasFocus ? "onEditingDidBegin" : "onEditingDidEnd", null);
						uiActions.fireEvent("onAnyEditingEvent", null);
						uiActions.fireEvent("onAnyEvent", null);
					}
				}
			});
		}
		else
			return inner;

		return inner;
	}

	@Override
	public void styleView(MIABaseComponent miaBaseComponent)
	{
		// Relies on getView having run first, since label is created there.
		miaBaseComponent.styleComponent(label);
	}

	@Override
	public Object onMessageRecived(String componentId, String componentName,Object message)
	{
		MessageModel request = new MessageModel();
		
		if (message instanceof MessageModel)
			request = (MessageModel)message;
		
		final String trigger_event = request.getTrigger_event();

		if (trigger_event.compareToIgnoreCase("todo") == 0)
			return true;

		return null;
	}

	@Override
	public void onResume() 
	{

	}

	@Override
	public void onPause() 
	{

	}

	@Override
	public void onDestroy() 
	{
		// Destroying the control fires these three events in order, whatever the focus state.
		uiActions.fireEvent("onEditingDidEnOnExit", null);
		uiActions.fireEvent("onAnyEditingEvent", null);
		uiActions.fireEvent("onAnyEvent", null);
	}
}

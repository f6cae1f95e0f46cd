/*
 * Builds a tappable button from a component's JSON. getView assembles a vertical LinearLayout
 * whose one child is a RelativeLayout stacking a background image, a right-aligned icon text and a
 * centred title, and it turns taps into UIActions events. styleView walks the component's style
 * rules and sends background, image placement and text styles to the matching child views.
 * onMessageRecived lets other components enable or disable the button through a checkbox message,
 * or install their own click listener. getView must run before styleView or onMessageRecived,
 * since both use the views it creates.
 */
package com.zentetix.miacore.components.uicontrol;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.utils.StringUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class MIAUIButton extends UIControl
{
	private TextView label;
	private TextView icon;	
	private LinearLayout inner;
	private ImageView image;
	/**
	 * Alpha values for inner, set to 1.0 and 0.5 on every getView call; the checkbox message picks
	 * between them.
	 */
	private float active_button_alpha;
	private float disable_button_alpha;
	/**
	 * The clickable layer, holding the image, icon and label; it is the only child of inner.
	 */
	private RelativeLayout container;
	/**
	 * Set only by an "onCheckboxSelected" message; it drives the alpha of inner, and while it is
	 * false a tap fires no click events. The button acts until such a message comes.
	 */
	private boolean canPerfomAction = true;
	
	public MIAUIButton(Context context,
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
		// inner and container are each built once, so repeated getView calls return the same tree
		// without adding the children again.
		if (inner == null)
		{
			inner = new LinearLayout(context);
			inner.setOrientation(LinearLayout.VERTICAL);
			inner.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		}

		if (container == null)
		{
			container = new RelativeLayout(context);
			container.setLayoutParams(new LinearLayout.LayoutParams(	
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			
			container.setGravity(Gravity.CENTER_VERTICAL);
			
			// The listener sits on container and is dropped if an onClickInterfaceGiven message
			// installs another one.
			container.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if (uiActions != null && canPerfomAction)
					{
						uiActions.uiOnClicked(v);
						// Events fire in this order after uiOnClicked; with uiActions null or the
						// button disabled by its checkbox the tap does nothing.
						uiActions.fireEvent("onTouchUpInside", null);
						uiActions.fireEvent("onAnyTouchEvent", null);
						uiActions.fireEvent("onAnyEvent", null);
					}
				}
			});

			label = new TextView(context);

			RelativeLayout.LayoutParams label_params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);

			label_params.addRule(RelativeLayout.CENTER_IN_PARENT);

			label.setLayoutParams(label_params);
			label.setGravity(Gravity.CENTER);
			label.setMaxLines(1);

			icon = new TextView(context);
			RelativeLayout.LayoutParams icon_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			icon_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			icon_params.addRule(RelativeLayout.CENTER_VERTICAL);
			// The density is cast to int before it is multiplied, so fractional densities round
			// down first: at 1.5 the margin is 1 * 16 = 16 px, and at 3.0 it is 48 px.
			icon_params.rightMargin = (int)context.getResources().getDisplayMetrics().density * 16;
			icon_params.leftMargin = (int)context.getResources().getDisplayMetrics().density * 16;
			icon.setLayoutParams(icon_params);
			icon.setGravity(Gravity.CENTER);
			icon.setMaxLines(1);
			icon.setTypeface(FontManager.getInstance(context).getFont("webFont.ttf"));
			icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			
			// The image is added first, so it fills the container beneath icon and label and is
			// stretched with FIT_XY; label is added last and is drawn on top.
			image = new ImageView(context);

			RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			
			image_params.addRule(RelativeLayout.CENTER_IN_PARENT);

			image.setLayoutParams(image_params);
			image.setScaleType(ScaleType.FIT_XY);

			// Both texts come from args.ui_view_properties, and only the title is localized. If
			// args or ui_view_properties is missing, the call throws inside the try and the view
			// keeps no text. A missing key gives optString's empty string.
			try
			{
				label.setText(StringUtils.localizeRaw(context, component.optJSONObject("args").optJSONObject("ui_view_properties").optString("title")));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			try
			{
				icon.setText(component.optJSONObject("args").optJSONObject("ui_view_properties").optString("icon"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			container.addView(image);
			container.addView(icon);
			container.addView(label);
			inner.addView(container);
		}
		
		// This runs on every call, so calling getView again restores full opacity even after a
		// checkbox message has dimmed the button.
		active_button_alpha = 1.0f;
		disable_button_alpha = 0.5f;
		
		inner.setAlpha(active_button_alpha);
		
		return inner;
	}

	/**
	 * Does nothing when the component or its rules are null. Otherwise the icon is hidden first
	 * and becomes visible only if some rule key is iconLabel, so a style without that key never
	 * shows an icon.
	 */
	@Override
	public void styleView(MIABaseComponent miaBaseComponent) 
	{	
		if (miaBaseComponent != null && miaBaseComponent.getRules()!=null)
		{
			Iterator<String> styles = miaBaseComponent.getRules().keys();
			
			icon.setVisibility(View.GONE);

			// background-image and gravity are honoured in any rule group; the other properties
			// apply only in the groups handled below.
			while(styles.hasNext())
			{	
				String key = styles.next();

				JSONObject rules = miaBaseComponent.getRules().optJSONObject(key);

				if (rules.has("background-image"))
					setBackgroundImageFromStyle(rules.optString("background-image") != null ? rules.optString("background-image") : "");

				if (rules.has("gravity"))
				{
					// gravity moves the image through new layout params and is also passed to
					// MIAStyler as a one-property style for the image.
					resizeBackgroundImageFromStyle(rules.optString("gravity"));
					
					JSONObject background_image_style = new JSONObject();
					
					try
					{
						background_image_style.put("gravity", rules.optString("gravity"));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					MIAStyler.bindStyle(context, image, background_image_style);
				}

				// Keys match ignoring case. Only the listed text and padding properties are copied
				// to the label, so, for example, background-color affects inner but not the label.
				if (key.equalsIgnoreCase("#") || key.equalsIgnoreCase("button"))
				{
					setButtonBackgroundFromStyle(rules);
					
					JSONObject label_style = new JSONObject();

					try
					{
						if (rules.has("font-family"))
							label_style.put("font-family", rules.optString("font-family"));

						if (rules.has("font-size"))
							label_style.put("font-size", rules.optString("font-size"));

						if (rules.has("color"))
							label_style.put("color", rules.optString("color"));

						if (rules.has("padding-left"))
							label_style.put("padding-left", rules.optString("padding-left"));

						if (rules.has("padding-right"))
							label_style.put("padding-right", rules.optString("padding-right"));

						if (rules.has("padding-top"))
							label_style.put("padding-top", rules.optString("padding-top"));

						if (rules.has("padding-bottom"))
							label_style.put("padding-bottom", rules.optString("padding-bottom"));
						
						if (rules.has("content-horizontal-align"))
							label_style.put("content-horizontal-align", rules.optString("content-horizontal-align"));

						if (rules.has("content-vertical-align"))
							label_style.put("content-vertical-align", rules.optString("content-vertical-align"));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					MIAStyler.bindStyle(context, label, label_style);
				}
				else if (key.equalsIgnoreCase("iconLabel"))
				{
					icon.setVisibility(View.VISIBLE);
					MIAStyler.bindStyle(context, icon, rules);
				}
			}
		}
	}

	@Override
	public Object onMessageRecived(String componentId, String componentName,
			Object message) 
	{
		// A message that is not a MessageModel is replaced by a new empty one, and the trigger is
		// read from that object.
		MessageModel request = new MessageModel();
		
		if (message instanceof MessageModel)
			request = (MessageModel)message;
		
		final String trigger_event = request.getTrigger_event();
		
		if (trigger_event.equalsIgnoreCase("onCheckboxSelected"))
		{
			Object message_obj = request.getExtra_info();
			
			// The string TRUE, in any case, enables the button. Any other string disables it, so
			// "false" and "1" both give false. An extra that is not a string leaves the state
			// unchanged.
			if (message_obj instanceof String)
			{
				canPerfomAction = ((String)message_obj).equalsIgnoreCase("TRUE");
				
				try
				{
					// The alpha change is posted to the main looper, so the view is updated on the
					// UI thread whichever thread delivered the message. canPerfomAction is read
					// when the runnable runs, so the latest value applies.
					android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
				    handler.post(new Runnable()
				    {
				    	@Override
						public void run()
				    	{
				    		inner.setAlpha(canPerfomAction? 
				    				active_button_alpha : 
				    					disable_button_alpha);
				    	}
				    });
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}

		
		// The given listener replaces the built-in one, so taps no longer fire the UIActions
		// events or check canPerfomAction.
		if(trigger_event.equalsIgnoreCase("onClickInterfaceGiven"))
		{
			if(request.getExtra_info() instanceof OnClickListener)
				container.setOnClickListener((OnClickListener)request.getExtra_info());
		}
		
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
		
	}
	
	/**
	 * For right or left, in any case, the image keeps full height less 8 dp at top and bottom,
	 * takes a width from the drawable's aspect, and extends 6 dp past that edge. At density 2.0
	 * that gives 16 px vertical margins and a -12 px side margin. Any other value restores the
	 * full-size centred layout from getView.
	 */
	private void resizeBackgroundImageFromStyle(final String gravity)
	{
		if (gravity.equalsIgnoreCase("right"))
		{
			RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			image_params.topMargin = (int)(8.0f * context.getResources().getDisplayMetrics().density);
			image_params.bottomMargin = (int)(8.0f * context.getResources().getDisplayMetrics().density);
			image_params.rightMargin = (int)(-6.0f * context.getResources().getDisplayMetrics().density);
			image_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			image_params.addRule(RelativeLayout.CENTER_VERTICAL);
			
			image.setLayoutParams(image_params);
			image.setScaleType(ScaleType.FIT_XY);
			image.setAdjustViewBounds(true);
		}
		else if (gravity.equalsIgnoreCase("left"))
		{
			RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			image_params.topMargin = (int)(8.0f * context.getResources().getDisplayMetrics().density);
			image_params.bottomMargin = (int)(8.0f * context.getResources().getDisplayMetrics().density);
			image_params.leftMargin = (int)(-6.0f * context.getResources().getDisplayMetrics().density);
			image_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			image_params.addRule(RelativeLayout.CENTER_VERTICAL);
			
			image.setLayoutParams(image_params);
			image.setScaleType(ScaleType.FIT_XY);
			image.setAdjustViewBounds(true);
		}
		else
		{
			RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 
					LayoutParams.MATCH_PARENT);
			
			image_params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			image.setLayoutParams(image_params);
			image.setScaleType(ScaleType.FIT_XY);
		}
	}
	
	/**
	 * The style value passes through IPConstants.getKeySafely before BitmapLoader resolves it to a
	 * drawable.
	 */
	private void setBackgroundImageFromStyle(String value)
	{
		Drawable image_drawable = com.zentetix.miacore.core.BitmapLoader.getImage(IPConstants.getKeySafely(value), context);
		image.setImageDrawable(image_drawable);
	}
	
	private void setButtonBackgroundFromStyle(JSONObject rules)
	{
		try
		{
			// Each property defaults to 0 when it is absent. border-width and border-radius must
			// be plain numbers: a value such as "2px" makes Float.parseFloat throw, the catch
			// prints it, and inner keeps its previous background.
			int background_color = 0;

			if (rules.has("background-color"))
				background_color = com.zentetix.miacore.core.ColorParser.parseColor(rules.optString("background-color"));

			int border_color = 0;

			if (rules.has("border-color"))
				border_color = com.zentetix.miacore.core.ColorParser.parseColor(rules.optString("border-color"));

			float border_width = 0.0f;

			if (rules.has("border-width"))
				border_width = Float.parseFloat(rules.optString("border-width"));

			float border_radius = 0.0f;

			if (rules.has("border-radius"))
				border_radius = Float.parseFloat(rules.optString("border-radius"));

			Drawable buttonBackground = com.zentetix.miacore.utils.Utils.getCustomDrawable(context, 
					background_color, 
					background_color, 
					border_color, 
					border_width, 
					border_radius, 
					0, 
					0, 
					0,
					0);

			// The drawable goes on inner, the outer layout that getView returns, not on container.
			inner.setBackgroundDrawable(buttonBackground);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}

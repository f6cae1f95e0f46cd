/*
 * Turns a component's JSON description into LinearLayout layout parameters and a visibility flag,
 * and finds child components by name. Sizes and margins under args.layout_params are read as
 * density-independent numbers and multiplied by the display density. getLayoutParamsByJSONObject
 * asks getLayoutParamsWeight for the weight, so both apply the same rule: a match_parent height
 * becomes a zero-height slot with a weight. The mia.ui.label tweak writes into the caller's JSON,
 * so later reads of that component also see a wrap_content height.
 */
package com.zentetix.miacore.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentUtils {
	
	/**
	 * Falls back to match_parent by wrap_content when context or component is null. Each size
	 * string maps "match_parent" to MATCH_PARENT and "wrap_content" or "0" to WRAP_CONTENT;
	 * anything else is read as a number and scaled, so "48" at density 2.0 gives 96 px.
	 */
	public static LinearLayout.LayoutParams getLayoutParamsByJSONObject(Context context, JSONObject component){
		LinearLayout.LayoutParams containerParams;
		if(context == null || component == null){
			containerParams = ComponentUtils.getDefaults();
		}
		else{
			// Built up only for the debug line logged at the end.
			String toPrint = "# ComponentUtils :\t\tcomponent: " + component.optString("name");
			
			// These defaults hold only when layout_params is absent; when it is present but lacks
			// a key, optString yields "", parsing fails below, and the MATCH_PARENT / WRAP_CONTENT
			// values set next are kept.
			String width_str = "match_parent";
			String height_str = "wrap_content";
			int margin_left = 0;
			int margin_right = 0;
			int margin_top = 0;
			int margin_bottom = 0;
			int width = LayoutParams.MATCH_PARENT;
			int height = LayoutParams.WRAP_CONTENT;
			if (component.has("args") && component.optJSONObject("args") != null && component.optJSONObject("args").has("layout_params") && component.optJSONObject("args").optJSONObject("layout_params") != null){
				
				// Labels always get a wrap_content height, whatever the JSON said, and the change
				// stays in the caller's object.
				if(component!=null && component.has("name") && component.optString("name")!=null && component.optString("name").equalsIgnoreCase("mia.ui.label")){
					try{
						component.optJSONObject("args").optJSONObject("layout_params").put("height", "wrap_content");
					}
					catch(JSONException je){
						je.printStackTrace();
					}
				}
				
				width_str = component.optJSONObject("args").optJSONObject("layout_params").optString("width");
				height_str = component.optJSONObject("args").optJSONObject("layout_params").optString("height");
				// optInt gives 0 for a missing or non-numeric margin.
				margin_left = component.optJSONObject("args").optJSONObject("layout_params").optInt("margin_left");
				margin_right = component.optJSONObject("args").optJSONObject("layout_params").optInt("margin_right");
				margin_top = component.optJSONObject("args").optJSONObject("layout_params").optInt("margin_top");
				margin_bottom = component.optJSONObject("args").optJSONObject("layout_params").optInt("margin_bottom");
			}
			
			if(width_str == null){
				width_str = "";
			}
			if(height_str == null){
				height_str = "";
			}
			
			if(width_str.equalsIgnoreCase("match_parent")){
				width = LayoutParams.MATCH_PARENT;
			}
			else if(width_str.equalsIgnoreCase("wrap_content") || width_str.equalsIgnoreCase("0")){
				width = LayoutParams.WRAP_CONTENT;
			}
			else{
				try{
					float x = Float.parseFloat(width_str);
					// The cast truncates: "10.5" at density 1.5 gives 15.75, stored as 15.
					width = (int)(x * context.getResources().getDisplayMetrics().density);
				}
				catch(Exception e){
					// On a parse failure the width keeps the MATCH_PARENT value set above.
					e.printStackTrace();
				}
			}

			if(height_str.equalsIgnoreCase("match_parent")){
				height = LayoutParams.MATCH_PARENT;
			}
			else if(height_str.equalsIgnoreCase("wrap_content") || height_str.equalsIgnoreCase("0")){
				height = LayoutParams.WRAP_CONTENT;
			}
			else{
				try{
					float x = Float.parseFloat(height_str);
					height = (int)(x * context.getResources().getDisplayMetrics().density);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			float weight = ComponentUtils.getLayoutParamsWeight(context,component);
			
			// A match_parent height becomes height 0 with a weight of at least 1, so the
			// LinearLayout hands this child a share of the leftover space; height_str changes only
			// so the log shows it.
			if(height == LayoutParams.MATCH_PARENT){
				height_str = "0";
				height = 0;
				if(weight == 0){
					weight = 1;
				}
			}
			
			containerParams = new LinearLayout.LayoutParams(width, height);
			
			// A zero weight leaves the LayoutParams default, so the child takes no share of spare
			// space.
			if(weight > 0){
				containerParams.weight = weight;
			}
			
			// Margins are scaled like sizes: 10 at density 2.0 becomes 20 px.
			containerParams.leftMargin = (int)(margin_left * context.getResources().getDisplayMetrics().density);
			containerParams.rightMargin = (int)(margin_right * context.getResources().getDisplayMetrics().density);
			containerParams.topMargin = (int)(margin_top * context.getResources().getDisplayMetrics().density);
			containerParams.bottomMargin = (int)(margin_bottom * context.getResources().getDisplayMetrics().density);
			
			// Every configured result is centred in its slot; the null-input defaults keep their
			// own gravity.
			containerParams.gravity = Gravity.CENTER;
			toPrint += ",\t\twidth: " + width_str;
			toPrint += ",\t\theight: " + height_str;
			toPrint += ",\t\tweight: " + weight;
			
			Logger.onChannel(Channel.DEBUG, toPrint);
		}
		
		return containerParams;
	}
	
	/**
	 * Returns 0 for a null component or for either search view identifier. Otherwise
	 * layout_params.weight is parsed as a float, and a missing or non-numeric value gives 0. A
	 * match_parent height lifts 0 to 1, so {"height":"match_parent"} gives 1 and
	 * {"height":"match_parent","weight":"3"} gives 3.
	 */
	public static float getLayoutParamsWeight(Context context, JSONObject component){
		float weight = 0;
		if (component == null){
			weight = 0;
		}
		else if(component.has("args") && component.optJSONObject("args") != null && component.optJSONObject("args").has("ui_view_identifier") && component.optJSONObject("args").optString("ui_view_identifier").equalsIgnoreCase("mia.ui.search_view")){
			weight = 0;
		}
		else if(component.has("args") && component.optJSONObject("args") != null && component.optJSONObject("args").has("ui_view_identifier") && component.optJSONObject("args").optString("ui_view_identifier").equalsIgnoreCase("mia.ui.search_view_tmpl1")){
			weight = 0;
		}
		else{
			
			// The height is resolved only to test for MATCH_PARENT; its pixel value is not
			// returned.
			int height = LayoutParams.WRAP_CONTENT;
			String height_str = "wrap_content";
			String weight_str = null;
			if (component.has("args") && 
					component.optJSONObject("args") != null && 
					component.optJSONObject("args").has("layout_params") && 
					component.optJSONObject("args").optJSONObject("layout_params") != null){
				
				height_str = component.optJSONObject("args").optJSONObject("layout_params").optString("height");
				weight_str = component.optJSONObject("args").optJSONObject("layout_params").optString("weight");
			}
			
			if(height_str == null){
				height_str = "";
			}
			if(weight_str == null){
				weight_str = "0";
			}
			
			if(height_str.equalsIgnoreCase("match_parent")){
				height = LayoutParams.MATCH_PARENT;
			}
			else if(height_str.equalsIgnoreCase("wrap_content") || height_str.equalsIgnoreCase("0")){
				height = LayoutParams.WRAP_CONTENT;
			}
			else{
				try{
					float x = Float.parseFloat(height_str);
					height = (int)(x * context.getResources().getDisplayMetrics().density);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			try{
				// A missing weight arrives as "" from optString, fails to parse and leaves 0.
				weight = Float.parseFloat(weight_str);
			}
			catch(Exception e){
				weight = 0;
			}
			
			if(height == LayoutParams.MATCH_PARENT){
				if(weight == 0){
					weight = 1;
				}
			}
			
		}
		
		return weight;
	}
	
	private static LinearLayout.LayoutParams getDefaults(){
		return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Returns the first entry of "components" whose name matches childName ignoring case. Returns
	 * null when there is no match, no array, or either argument is null.
	 */
	public static JSONObject getChildComponentByName(JSONObject parentComponent, String childName){
		JSONObject childComponent = null;
		if(parentComponent != null && childName != null){
			if(parentComponent.optJSONArray("components") != null){
				for(int i = 0; i < parentComponent.optJSONArray("components").length(); i++){
					childComponent = parentComponent.optJSONArray("components").optJSONObject(i);
					if(childComponent != null && childComponent.optString("name") != null && childComponent.optString("name").equalsIgnoreCase(childName)){
						return childComponent;
					}
				}
				// Cleared so that a loop ending without a match does not return the last child it
				// examined.
				childComponent = null;
			}
		}
		return childComponent;
	}
	
	/**
	 * Only "gone", in any case, gives View.GONE; any other value, including "invisible" or a
	 * missing key, leaves VISIBLE.
	 */
	public static int getVisibilityForComponent(JSONObject component){
		String visibility_str = null;
		int visibility = View.VISIBLE;
		if(component != null){
			if(component.optJSONObject("args") != null){
				if (component.optJSONObject("args").optJSONObject("layout_params") != null){
					visibility_str = component.optJSONObject("args").optJSONObject("layout_params").optString("visibility");
					if(visibility_str != null && visibility_str.length()!=0 && !visibility_str.equalsIgnoreCase("") ){
						if(visibility_str.equalsIgnoreCase("gone")){
							visibility = View.GONE;
						}
					}
				}
			}
		}
		return visibility;
	}
}

/*
 * Turns JSON style strings into flat maps, a StyleModel, or Android drawables for buttons and
 * shapes; most of these strings are looked up by key in IPConstants.app_settings. The key-based
 * readers fetch their text through IPConstants.getKeySafely. getButtonStyleMap(global, local)
 * layers two parseJSONByKey results, and getButtonStyle builds a pressed/unpressed
 * StateListDrawable from a StyleModel. parseJSONShape and parseJSONByKey share one recovery
 * scheme: on any exception they call themselves once with safe set to true, which strips ",}" from
 * the text, and they give up after that second try.
 */
package com.zentetix.miacore.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods class to get the style values from the JSON style settings.
 */
public final  class StyleJSONParser implements
		IAppViewJSON {
		
	/**
	 * Returns null when the key is empty, absent from app_settings, or maps to empty text. Once
	 * parsing has been tried and failed, it returns the map as filled so far instead of null.
	 * Every top-level value is stored through optString, so nested objects and arrays land as
	 * their JSON text.
	 */
	public static HashMap<String, String> getStyleMap(String key){
		
		HashMap<String, String> styleSet = new HashMap<String, String>();
		if(Utils.isNotEmpty(key) && IPConstants.app_settings.containsKey(key)){
			String smallJson = IPConstants.getKeySafely(key);
			if(Utils.isNotEmpty(smallJson)){
				JSONObject jObject;
				try {
					jObject = new JSONObject(smallJson);
					Iterator<?> keys = jObject.keys();

					while (keys.hasNext()) {
						String currentKey = (String) keys.next();
						styleSet.put(currentKey, jObject.optString(currentKey));
						 
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return styleSet;
				}
				
				catch (Exception ex) {
					ex.printStackTrace();
					return styleSet;
				}
				
				return styleSet;
			}
		}
		return null;
    }
	
	/**
	 * Unlike getStyleMap, returns null both for empty input and for any parse failure, so a caller
	 * gets either a complete map or null.
	 */
	public static HashMap<String, String> getStyleMapFromString(String smallJson){
		
		HashMap<String, String> styleSet=null;
		if(Utils.isNotEmpty(smallJson)){
			styleSet = new HashMap<String, String>();
                        JSONObject jObject;
			try {
				jObject = new JSONObject(smallJson);
				Iterator<?> keys = jObject.keys();

				while (keys.hasNext()) {
					String currentKey = (String) keys.next();
					styleSet.put(currentKey, jObject.optString(currentKey));
					 
				}
			} catch (JSONException e) {
				e.printStackTrace();
				styleSet=null;
			}
			
			catch (Exception ex) {
				ex.printStackTrace();
				styleSet=null;
			}
			
		}
		return styleSet;
    }
		
	
	/**
	 * The later putAll wins on a shared key, so local entries override global ones: a global
	 * bgcolor [red] with a local bgcolor [blue] yields [blue]. The local key is read only when the
	 * global key is non-empty; otherwise the map comes back empty.
	 */
	public static HashMap<String, Object> getButtonStyleMap(String globalStyleKey, String localStyleKey) {

		HashMap<String, Object> btnStyleMap = new HashMap<String, Object>();
		if (Utils.isNotEmpty(globalStyleKey)) {
			btnStyleMap.putAll(StyleJSONParser.parseJSONByKey(globalStyleKey));
			if (Utils.isNotEmpty(localStyleKey))
				btnStyleMap.putAll(StyleJSONParser.parseJSONByKey(localStyleKey));
		}
		
		return btnStyleMap;
	}
  
	public static Drawable getButtonStyle(String htmlBtn){
		
		StyleModel myModel=getButtonStyleMap(htmlBtn);
		
		String firstBgcolor=myModel.getFirstBgcolor();
		
		String selected_first_bgcolor = myModel.getSelected_first_bgcolor();
		
		int notSelected=ColorParser.parseColor(firstBgcolor,Color.WHITE);
		int selected=ColorParser.parseColor(selected_first_bgcolor,Color.BLACK);

		Drawable selected_d = new ColorDrawable(selected);
				
		Drawable nselected_d = new ColorDrawable(notSelected);
		
		
		StateListDrawable stateListDrawable = new StateListDrawable();
		

		// A StateListDrawable uses the first entry whose states match, so the pressed entry goes
		// first; the negated state on the next line then matches every unpressed state.
		stateListDrawable.addState(new int [] {android.R.attr.state_pressed}, selected_d);
		stateListDrawable.addState(new int [] {- android.R.attr.state_pressed}, nselected_d);

		return stateListDrawable;
	}
	
	/**
	 * If Gson throws JsonSyntaxException, the assignment never happens and the blank StyleModel
	 * created above is returned instead.
	 */
	public static StyleModel getButtonStyleMap(String htmlBtn) {
		Gson gson = new Gson();
		StyleModel styleModel = new StyleModel();

		try {
		    styleModel = gson.fromJson(htmlBtn, StyleModel.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return styleModel;

	}
	
	/**
	 * Parses a json shape string to a layer drawable
	 * @param ctx	passed context
	 * @param key	the settings key of the json value
	 * @return layer drawable object
	 */
	
	public static LayerDrawable parseJSONShape(Context ctx, String key, Boolean... safe){
		
		
		String jsonvalue=IPConstants.getKeySafely(key);
		
		
		
		LayerDrawable myDrawable = null;
		
		//replace ,} with }
		if(safe != null && safe.length == 1 && safe[0]==Boolean.TRUE && jsonvalue.contains(",}")){
			jsonvalue=jsonvalue.trim().replace(",}", "}");
		
		}
		
		try{
		
		// Fields missing from the JSON reach getCustomDrawable as -1; bg_selected_color is never
		// read from the JSON, so it is always -1 here.
		int bg_color=-1, bg_selected_color=-1, border_color=-1;
		float border_width=-1, radius=-1;
		float bg_alpha=1;
		
		Gson gson = new Gson();
		// Gson reads JSON numbers into a raw HashMap as Double, so "2" arrives as "2.0";
		// the sizes below are therefore read as floats.
		HashMap shapeCodeMap=  gson.fromJson(jsonvalue, HashMap.class);
		
		if(shapeCodeMap !=null)
		{
			// bg_alpha is read before bg_color because it is passed into the bg_color parse; when
			// it is absent the alpha stays 1.
			if(shapeCodeMap.get("bg_alpha")!=null)
			bg_alpha=(Float.parseFloat(shapeCodeMap.get("bg_alpha").toString()));
			
			if(shapeCodeMap.get("bg_color")!=null)
			bg_color= ColorParser.parseColor(shapeCodeMap.get("bg_color").toString(),bg_alpha);
			
			if(shapeCodeMap.get("border_color")!=null)
			border_color=ColorParser.parseColor(shapeCodeMap.get("border_color").toString(),0);
			
			if(shapeCodeMap.get("border_width")!=null)
			border_width= Float.parseFloat(shapeCodeMap.get("border_width").toString());
			
			if(shapeCodeMap.get("corner_radius")!=null)
			radius= Float.parseFloat(shapeCodeMap.get("corner_radius").toString());

		}
		
		myDrawable=Utils.getCustomDrawable(ctx, bg_color, bg_selected_color, border_color, border_width, radius, 0);
		
		} catch (Exception e){
			// Called with no safe argument, safe is an empty array, not null, so the first failure
			// falls through to the retry. The retry passes true and returns null on a second
			// failure, which ends the recursion. An explicit false behaves like no argument.
			if(safe != null && safe.length >= 1 && safe[0] != Boolean.FALSE)
				return null;
			
			return parseJSONShape(ctx,key,true);
		}
		
		return myDrawable;
		
	}
	/**
	 * Flattens one style JSON into a map. bgcolor and selected_bgcolor become ArrayList<String>;
	 * font and border children become font_<name> and border_<name>. icon children become
	 * icon_char, icon_bgcolor, icon_font_<name> and icon_border_<name>, and other top-level keys
	 * are skipped. Returns an empty map when the key is not in app_settings.
	 */
	protected static HashMap<String, Object> parseJSONByKey(String key, Boolean... safe){
		HashMap<String, Object> ret = new HashMap<String, Object>();
		
		if(IPConstants.app_settings.containsKey(key)){
			//get the json value
			String jsonvalue=IPConstants.getKeySafely(key);
			
			//replace ,} with }
			if(safe != null && safe.length == 1 && safe[0]==Boolean.TRUE && jsonvalue.contains(",}")){
				jsonvalue=jsonvalue.trim().replace(",}", "}");
			
			}
		
			if(Utils.isNotEmpty(jsonvalue)){
			

				try {
					Log.i(StyleJSONParser.class.getSimpleName(), "JSON String Returned : " + jsonvalue);
					//use our iterator to traverse the json string
					JSONObject jObject = new JSONObject(jsonvalue);
					Iterator<?> keys = jObject.keys();
					
					//traverse the json attributes
					while (keys.hasNext()) {
					    String currentKey = (String) keys.next(); 
					    
					    if(currentKey.equalsIgnoreCase("bgcolor")){
					    		
					    		// getJSONArray throws when bgcolor is not an array, which sends
					    		// the whole parse into the catch-and-retry path below.
					    		JSONArray jArray = jObject.getJSONArray(currentKey);
					    		ArrayList<String> arraylist = new ArrayList<String>();
					    		
					    		
					    		for (int i = 0; i < jArray.length(); i++) {
					    		  arraylist.add(jArray.optString(i));
					    		}
					    		ret.put(currentKey, arraylist);
					    }
					    
					    else if(currentKey.equalsIgnoreCase("selected_bgcolor")){
					    	
				    		JSONArray jArray = jObject.getJSONArray(currentKey);
				    		ArrayList<String> arraylist = new ArrayList<String>();
				    		
				    		
				    		for (int i = 0; i < jArray.length(); i++) {
				    		  arraylist.add(jArray.optString(i));
				    		}
				    		ret.put(currentKey, arraylist);
					    }
					    
					    
					    //traverse the json object attributes
					    if(currentKey.equalsIgnoreCase("font")){
					    		
					    		JSONObject jFontObject = jObject.getJSONObject("font");
					    		Iterator<?> fontKeys = jFontObject.keys();
					    		
					    		//iterate the font object keys/values
					    		while(fontKeys.hasNext()){
					    			// Keys match ignoring case, but the prefix keeps the JSON
					    			// spelling: {"Font":{"size":"12"}} stores Font_size, not
					    			// font_size.
					    			String currentFontKey=(String) fontKeys.next();
					    			
					    			//set a font item in the map as font_<key>
					    			ret.put(currentKey + "_" + currentFontKey, jFontObject.optString(currentFontKey));
					    		}
					    }
					    
					    else if(currentKey.equalsIgnoreCase("border")){
				    		
				    		JSONObject jBorderObject = jObject.getJSONObject("border");
				    		Iterator<?> borderKeys = jBorderObject.keys();
				    		
				    		//iterate the border object keys/values
				    		while(borderKeys.hasNext()){
				    			String currentBorderKey=(String) borderKeys.next();
				    			
				    			//set a border item in the map as border_<key>
				    			ret.put(currentKey + "_" + currentBorderKey, jBorderObject.optString(currentBorderKey));
				    		}
					    }
					    
					    else if(currentKey.equalsIgnoreCase("icon")){
				    		
				    		JSONObject jIconObject = jObject.getJSONObject("icon");
				    		Iterator<?> iconKeys = jIconObject.keys();
				    		
				    		//iterate the icon object keys/values
				    		while(iconKeys.hasNext()){
				    			String currentIconKey=(String) iconKeys.next();
				    			
				    			if(currentIconKey.equalsIgnoreCase("char")){
				    				
				    				//set the icon char
				    				ret.put(currentKey + "_" + currentIconKey, jIconObject.optString(currentIconKey));
				    			}
				    			
				    			//set a font item in the json
							    else if(currentIconKey.equalsIgnoreCase("font")){
							    		
							    		JSONObject jIconFontObject = jIconObject.getJSONObject("font");
							    		Iterator<?> iconFontKeys = jIconFontObject.keys();
							    		
							    		//iterate the font object keys/values
							    		while(iconFontKeys.hasNext()){
							    			String currentIconFontKey=(String) iconFontKeys.next();
							    			
							    			//set a font item in the map as icon_font_<key>
							    			ret.put(currentKey + "_" + currentIconKey + "_" + currentIconFontKey, jIconFontObject.optString(currentIconFontKey));
							    		}
							    }else if(currentIconKey.equalsIgnoreCase("bgcolor")){
						    		
						    		JSONArray jArray = jIconObject.getJSONArray(currentIconKey);
						    		ArrayList<String> arraylist = new ArrayList<String>();
						    		
						    		
						    		for (int i = 0; i < jArray.length(); i++) {
						    		  arraylist.add(jArray.optString(i));
						    		}
						    		ret.put(currentKey + "_" + currentIconKey, arraylist);
							    }
							    
							    //traverse the json object attributes
							    else if(currentIconKey.equalsIgnoreCase("border")){
							    		
							    		JSONObject jIconBorderObject = jIconObject.getJSONObject("border");
							    		Iterator<?> iconBorderKeys = jIconBorderObject.keys();
							    		
							    		//iterate the border 
							    		while(iconBorderKeys.hasNext()){
							    			String currentIconBorderKey=(String) iconBorderKeys.next();
							    			
							    			//set a border item in the map as icon_border_<key>
							    			ret.put(currentKey + "_" + currentIconKey + "_" +  currentIconBorderKey, jIconBorderObject.optString(currentIconBorderKey));
							    		}
							    }
				    			
				    		}
				    		
					    }
					    
					 
					}
				
					

				} catch (Exception ex) {
					// On the first failure, the entries built so far are dropped and the result of
					// a fresh parse with ",}" stripped is returned. If that retry also fails, the
					// entries added before the error are returned rather than null, unlike
					// parseJSONShape.
					if(safe != null && safe.length >= 1 && safe[0] != Boolean.FALSE)
						return ret;
					
					return parseJSONByKey(key,true);
				}
			}
		}
		
		return ret;
	}

	
	
	
}

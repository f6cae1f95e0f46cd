/*
 * Builds a controller's configuration JSON and picks which controller to show at start-up. The
 * configuration text comes from the intent's controller_args extra, else from the controller row
 * SQLiteHelper returns for the instance_id extra, else an empty object. Every path then goes
 * through parse, which rewrites split-view components in place. getStartUpControllerInstanceId
 * runs each stored controller row through getConfiguration(map) and keeps per-controller start-up
 * counts in ObjectStore.
 */
package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.Intent;

import com.zentetix.miacore.core.SQLiteHelper;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationUtils {
	
	/**
	 * Any failure, such as a null intent or no extras, is caught and gives null.
	 */
	public static String getInstanceId(Intent i){
		String instance_id = null;
		try{
			instance_id = i.getExtras().getString("instance_id");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return instance_id;
	}
	
	/**
	 * The controller_args extra wins even when instance_id is also set; the database is consulted
	 * only when that extra is missing or not valid JSON. An empty object is substituted before
	 * parse, and parse returns the object it was given, so this overload never returns null.
	 */
	public static JSONObject getConfiguration(Intent i, Context context){
		
		JSONObject configuration = null;
		String instance_id = null;
		String controller_args = null;
		
		try{
			instance_id = i.getExtras().getString("instance_id");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			controller_args = i.getExtras().getString("controller_args");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		if(controller_args!=null){
			try {
				configuration = new JSONObject(controller_args);
			} 
			catch (JSONException e) {
				e.printStackTrace();
				configuration = null;
			}
		}
		
		if(configuration == null){
			if(instance_id!=null){
				SQLiteHelper sql_helper = SQLiteHelper.getInstance(context);
				ConcurrentHashMap<String, String> controller = sql_helper.getControllerByInstanceId(instance_id);
				try{
					// A missing row or missing controller_args makes this throw, and the catch
					// substitutes an empty object.
					configuration = new JSONObject(controller.get("controller_args"));
				}
				catch(Exception e){
					e.printStackTrace();
					configuration = new JSONObject();
				}
			}
		}
		
		if(configuration == null){
			configuration = new JSONObject();
		}
		
		configuration = ConfigurationUtils.parse(configuration);
		return configuration;
	}
	
	/**
	 * A missing controller_args becomes "", which org.json rejects, so configuration is null;
	 * parse then hands back null, which getStartUpControllerInstanceId skips.
	 */
	public static JSONObject getConfiguration(ConcurrentHashMap<String, String> controller){
		
		JSONObject configuration = null;
		try {
			String controller_args = controller.get("controller_args");
			if(controller_args == null){
				controller_args = "";
			}
			configuration = new JSONObject(controller_args );
		} 
		catch (Throwable e) {
			e.printStackTrace();
			configuration = null;
		}
		
		configuration = ConfigurationUtils.parse(configuration);
		return configuration;
	}
	
	/**
	 * Mutates and returns the same object in three passes. The first pass takes the
	 * std_navbar_styler out of each split view's background container and records its
	 * right_buttons, styles, title and title_image. The second appends these to every top-level
	 * std_navbar_styler. The third turns each container into JSON text. Each pass has its own try,
	 * so a missing components array leaves the object unchanged.
	 */
	public static JSONObject parse(JSONObject jsonObject){
		
		// navbar buttons, styles and title of a split view's background container are moved to the parent's navbar styler.
		JSONObject background_container = new JSONObject();
		JSONObject foreground_container = new JSONObject();
		JSONArray nested_right_buttons = new JSONArray();
		JSONArray nested_styles = new JSONArray();
		
		
		try{
			String nested_title_image = "";
			String nested_title = "";
			
			JSONArray components = jsonObject.optJSONArray("components");
			
			int i;
			int j;
			JSONObject component;
			JSONObject nested_component;
			JSONArray nested_components;
			
			// With several split views, only the styler values of the last one survive; each
			// split view keeps its own containers.
			for(i=0;i<components.length();i++){
				component = components.optJSONObject(i);
				if(component.optString("name").equalsIgnoreCase("mia.split_view")){
					background_container = component.optJSONObject("args").optJSONObject("background_container");
					foreground_container = component.optJSONObject("args").optJSONObject("foreground_container");
					
					component.optJSONObject("args").remove("background_container");
					component.optJSONObject("args").remove("foreground_container");

					try{
						// A background container without components throws here; the catch still
						// lets both containers be put back below.
						nested_components = background_container.optJSONArray("components");
						for(j=0;j<nested_components.length();j++){
							nested_component = nested_components.optJSONObject(j);
							if(nested_component.optString("name").equalsIgnoreCase("std_navbar_styler")){
								
								nested_right_buttons = nested_component.optJSONObject("args").optJSONArray("right_buttons");
								nested_styles = nested_component.optJSONObject("args").optJSONArray("styles");
								nested_title_image = nested_component.optJSONObject("args").optString("title_image");
								nested_title = nested_component.optJSONObject("args").optString("title");
								try{
									// The styler leaves the background container so that only the
									// parent's navbar styler carries these values.
									background_container.put("components", JSONUtils.removeFromJSONArray(background_container.optJSONArray("components"), j));
								}
								catch(JSONException je){
									je.printStackTrace();
								}
							}
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					component.optJSONObject("args").put("background_container", background_container);
					component.optJSONObject("args").put("foreground_container", foreground_container);
				}
			}
			
			// Empty arrays are created first so the appends below always have a target; values are
			// added to any buttons and styles the parent already has.
			for(i=0;i<jsonObject.optJSONArray("components").length();i++){
				if(jsonObject.optJSONArray("components").optJSONObject(i).optString("name").equalsIgnoreCase("std_navbar_styler")){
					
					if(!jsonObject.optJSONArray("components").optJSONObject(i).optJSONObject("args").has("right_buttons")){
						jsonObject.optJSONArray("components").optJSONObject(i).optJSONObject("args").put("right_buttons", new JSONArray());
					}
					
					if(!jsonObject.optJSONArray("components").optJSONObject(i).optJSONObject("args").has("styles")){
						jsonObject.optJSONArray("components").optJSONObject(i).optJSONObject("args").put("styles", new JSONArray());
					}
					
					for(j=0;j<nested_right_buttons.length();j++){
						jsonObject.optJSONArray("components").optJSONObject(i).optJSONObject("args").optJSONArray("right_buttons").put(nested_right_buttons.optJSONObject(j));
					}
					
					for(j=0;j<nested_styles.length();j++){
						jsonObject.optJSONArray("components").optJSONObject(i).optJSONObject("args").optJSONArray("styles").put(nested_styles.optJSONObject(j));
					}
					
					// optString gives "" when the nested value is missing, and only values longer
					// than one character replace the parent's title or image.
					if(nested_title_image.length() > 1){
						jsonObject.optJSONArray("components").optJSONObject(i).optJSONObject("args").put("title_image", nested_title_image);
					}
					
					if(nested_title.length() > 1){
						jsonObject.optJSONArray("components").optJSONObject(i).optJSONObject("args").put("title", nested_title);
					}
					
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		
		// Shows the last split view's containers, or empty objects when there is none.
		Logger.onChannel(Channel.DEBUG, "% value of background_container : " + background_container);
		Logger.onChannel(Channel.DEBUG, "% value of foreground_container : " + foreground_container);
		
		try{
			
			JSONArray components = jsonObject.optJSONArray("components");
			JSONObject component;
			for(int i=0;i<components.length();i++){
				component = components.optJSONObject(i);
				if(component.optString("name").equalsIgnoreCase("mia.split_view")){
					JSONObject args = component.optJSONObject("args");
					if(args.optJSONObject("background_container") != null){
						// The container turns from an object into its JSON text, with every
						// "parent." removed, so "parent.title" becomes "title"; readers must parse
						// this string back.
						args.put("background_container", args.optJSONObject("background_container").toString().replace("parent.", ""));
					}
					if(args.optJSONObject("foreground_container") != null){
						args.put("foreground_container", args.optJSONObject("foreground_container").toString().replace("parent.", ""));
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	/**
	 * Walks the controllers in list order and returns the instance_id of the first one whose
	 * start_up_execution has a non-zero show_on_load and a frequency that allows showing now.
	 * Returns null for a null or empty list.
	 */
	public static String getStartUpControllerInstanceId(Context context, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers){
		if(controllers == null){
			return null;
		}
		if(controllers.size() == 0){
			return null;
		}
		for(ConcurrentHashMap<String, String> controller : controllers){
			if(controller != null){
				
				JSONObject configurationJSONObject = ConfigurationUtils.getConfiguration(controller);
				if(configurationJSONObject == null || !configurationJSONObject.has("start_up_execution") || configurationJSONObject.opt("start_up_execution") == null ){
					continue;
				}
				
				JSONObject start_up_execution = configurationJSONObject.optJSONObject("start_up_execution");
				if(!start_up_execution.has("show_on_load") || start_up_execution.opt("show_on_load") == null){
					continue;
				}
				
				// Parsed as a float and then truncated, so "1.0" gives 1 while "0.5" gives 0 and
				// counts as off.
				int show_on_load = (int)Float.parseFloat(start_up_execution.optString("show_on_load"));
				if(show_on_load == 0){
					continue;
				}
				
				if(start_up_execution.has("show_frequency") && start_up_execution.opt("show_frequency") != null){
					String show_frequency = start_up_execution.optString("show_frequency");
					if(show_frequency.length() != 0 && !show_frequency.equalsIgnoreCase("")){
						// "always" returns this controller on every start-up.
						if(show_frequency.equalsIgnoreCase("always")){
							if(controller.get("instance_id")!=null){
								return controller.get("instance_id");
							}
						}
						else if(show_frequency.equalsIgnoreCase("once")){
							
							// "once" keeps a counter under the instance_id plus
							// "_executed_on_startup_times". The first call stores 1 and returns
							// the id; later calls read 1 and move to the next controller. The
							// count is stored before returning, so it is spent whether or not the
							// controller is then shown.
							int times = 1;
							int current_times = 0;
							ObjectStore object_store = new ObjectStore(context);
							if(controller.get("instance_id")!=null){
								if(object_store.contains(controller.get("instance_id") + "_executed_on_startup_times")){
									current_times = object_store.get(controller.get("instance_id") + "_executed_on_startup_times", Integer.class);
								}
								if(current_times < times){
									object_store.store(controller.get("instance_id") + "_executed_on_startup_times", current_times + 1);
									return controller.get("instance_id");
								}
							}
							
						}
					}
				}
			}
		}
		// Reached when no controller qualifies, including those with a missing, empty or other
		// show_frequency.
		return null;
	}
}

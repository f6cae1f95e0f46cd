/*
 * Turns action maps into UI effects: starting a controller activity, showing a local notification,
 * or opening an external URL. Actions arrive as maps, as JSON strings, or through UIDataParser
 * callbacks. dispatchAction routes on the "class" field, and "showcontroller" actions reach
 * onParsedData. For the AchievementDialog class, onParsedData first registers points over HTTP
 * through downloadAction, then shows an action dialog. Every other class resolves an Intent,
 * copies its arguments into extras and starts it. Parser errors are forwarded to
 * OnUIDataManagerListener, which must be set before parsing if errors are to be reported.
 */
package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UIDataManager implements UIDataParser.OnUIDataListener {

	/**
	 * Only onErrorData uses this listener. While it is null, parser errors are only logged.
	 */
	private UIDataManager.OnUIDataManagerListener onUIDataManagerListener;
	private Activity activity;
	private Gson gsonParser = null;

	public interface OnUIDataManagerListener {
		void onError(int code, String message);
	}

	public UIDataManager(Activity activity) {
		this.activity = activity;
		gsonParser = new Gson();
	}
	
	/**
	 * The "class" value is compared case-insensitively against three names. A value matching none
	 * of them returns false.
	 */
	public boolean dispatchAction(HashMap<String, Object> action) {
		boolean actionDispatched = false;
		String class_s = (String) action.get("class");
		if (class_s.compareToIgnoreCase("showcontroller") == 0) {
			actionDispatched = showController(action);
		}
		if (class_s.compareToIgnoreCase("localnotification") == 0) {
			actionDispatched = LocalNotificationManager.showNotification(action);
		}
		if (class_s.compareToIgnoreCase("externalurl") == 0) {
			actionDispatched = UIService.launchExternalUrlFromService(action);
		}
		
		return actionDispatched;
	}

	public boolean dispatchAction(String data) {
		boolean actionDispatched = false;
		// With HashMap as the target, Gson turns nested JSON objects into LinkedTreeMap and
		// numbers into Double. onParsedData and onErrorData rely on this in their casts.
		HashMap<String, Object> action = gsonParser.fromJson(data, HashMap.class);
		String class_s = (String) action.get("class");
		if (class_s.compareToIgnoreCase("showcontroller") == 0) {
			actionDispatched = showController(action);
		}
		if (class_s.compareToIgnoreCase("localnotification") == 0) {
			actionDispatched = LocalNotificationManager.showNotification(action);
		}
		if (class_s.compareToIgnoreCase("externalurl") == 0) {
			actionDispatched = UIService.launchExternalUrlFromService(action);
		}
		
		return actionDispatched;
	}

	public void showController(String data) {
		// The exception is only created to print a stack trace. Parsing still proceeds afterwards
		// with the null or empty data.
		if (data == null || data.length() == 0) {
			try {
				throw new Exception("qrCode data is empty or null");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// This instance is passed as the parser's listener, so onParsedData and onErrorData below
		// receive the results.
		UIDataParser mParser = new UIDataParser(activity, this);
		mParser.parseActions(data);
	}
	
	public boolean showController(HashMap<String, Object> action) {
		boolean shown = false;
		// A null or empty map returns false without any parsing.
		if (action != null && action.size() > 0) {
			shown = onParsedData(action);
		}
		return shown;
	}
	
	@Override
	public boolean onParsedData(HashMap<String, Object> model) {
		Logger.onChannel(Channel.DEBUG, "# QR-SCAN : ON PARSED DATA!");
		boolean ret = true;
		String _class = null;
		String _instance = null;
		LinkedTreeMap<String, Object> _args;
		LinkedTreeMap<String, Object> controller_args;
		LinkedTreeMap<String, Object> controller_context;

		// Falls back to UIService.getVisibleActivity when no activity was given.
		if (activity == null) {
			activity = UIService.getVisibleActivity();
		}
		
		try {
			// Expected shape: model.args, holding either controller_class or
			// controller_instance_id plus optional controller_args and controller_context. If both
			// keys are present, the class wins. A missing args entry or a failed cast returns
			// false.
			_args = (LinkedTreeMap<String, Object>) model.get("args");
			if (_args.containsKey("controller_class"))
				_class = (String) _args.get("controller_class");
			else if (_args.containsKey("controller_instance_id"))
				_instance = (String) _args.get("controller_instance_id");

			controller_args = (LinkedTreeMap<String, Object>) _args.get("controller_args");
			controller_context = (LinkedTreeMap<String, Object>) _args.get("controller_context");

		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}

		if (_class == null && _instance == null) {
			Logger.onChannel(Channel.DEBUG, "# CLASS OR INSTANCE NOT FOUND");
			ret = false;
		} else 

		if (_class != null && _class.toLowerCase().compareToIgnoreCase(AchievementDialog.class.getSimpleName()) == 0) {
			if (activity == null) {
				ret = false;
			} else if (!SessionProvider.haveLoginToken(activity)) {
				ret = false;
			} else {
				String token = SessionProvider.getSessionToken(activity);
				String user_id = activity.getResources().getString(R.string.user_id);
				String message = "";
				String value = "";
				String action_name = "";

				// If any nested field is missing, the exception is printed and the fields not yet
				// read stay empty strings. The points request is still sent.
				try {
					LinkedTreeMap<String, Object> action = (LinkedTreeMap<String, Object>) controller_args.get("action");
					LinkedTreeMap<String, Object> action_args = (LinkedTreeMap<String, Object>) action.get("args");
					message = (String) action_args.get("message");
					// The message is URL-encoded as UTF-8 before being placed in the query, e.g.
					// "Well done!" becomes "Well+done%21".
					message = URLEncoder.encode(message, "UTF-8");
					value = (String) action_args.get("value");					
					LinkedTreeMap<String, Object> action_ = (LinkedTreeMap<String, Object>)controller_args.get("action");
					action_name = (String)action_.get("name");
				} catch (Exception e) {
					e.printStackTrace();
				}

				String url = UrlsFactory.getRegisterPoints(token, user_id, message, action_name, value);
				HashMap<String, Object> action_data = downloadAction(url);
				// Success requires a non-empty response with no "error" key. Anything else returns
				// false.
				if (action_data != null && action_data.size() != 0 && action_data.get("error") == null) {

					String message_ = (String) action_data.get("message");
					// Gson parses numbers as Double, so a value of 50 becomes the string "50.0".
					String value_ = String.valueOf((Double) action_data.get("value"));

					String animation_tmpl_ = (String) controller_args.get("animation_tmpl");
					String ui_tmpl_  = (String)controller_args.get("ui_tmpl");
					ret = UIService.showActionDialog(null, message_, value_, animation_tmpl_, ui_tmpl_);

				} else {
					ret = false;
				}
			}
		} else {
			Logger.onChannel(Channel.DEBUG, "# _args : " + _args);
			Logger.onChannel(Channel.DEBUG, "# _class : " + _class);
			Logger.onChannel(Channel.DEBUG, "# _instance : " + _instance);
			Logger.onChannel(Channel.DEBUG, "# controller_args : " + controller_args);
			Logger.onChannel(Channel.DEBUG, "# controller_context : " + controller_context);

			Intent inte = null;
			// If Intent resolution fails, inte stays null. The putExtra or setFlags call below
			// then throws, which is caught at the end and returns false.
			if (_class != null) {
				Logger.onChannel(Channel.DEBUG, "# GETTING INTENT BY CLASS");
				try {
					inte = new Intent(activity, Factory.of(Controller.class).getControllerClass(_class));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (_instance != null) {
				Logger.onChannel(Channel.DEBUG, "# GETTING INTENT BY INSTANCE");
				try {	
					inte = NavigationFactory.getInstance().getIntentByInstance(activity, _instance);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Every entry is cast to String, so a non-string value throws and the activity is not
			// started. Context entries are copied after args, so on a duplicate key the context
			// value wins.
			try {
				if (controller_args != null && controller_args.size() > 0) {
					Iterator<Map.Entry<String, Object>> iterator = controller_args.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Object> val = iterator.next();
						String key = val.getKey();
						String value = (String) val.getValue();
						inte.putExtra(key, value);
					}
				}
				
				if (controller_context != null && controller_context.size() > 0) {
					Iterator<Map.Entry<String, Object>> iterator = controller_context.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Object> val = iterator.next();
						String key = val.getKey();
						String value = (String) val.getValue();
						inte.putExtra(key, value);
					}
				}
	
				// setFlags replaces any existing flags with FLAG_ACTIVITY_SINGLE_TOP. The activity
				// is then reused if it is already on top of the stack.
				inte.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Utils.copyBundleValue("isChild", true, inte);
			    activity.startActivity(inte);
			} catch (Exception e) {
			    e.printStackTrace();
			    ret = false;
			}
		}

		return ret;
	}

	public void setOnUIDataManagerListener(UIDataManager.OnUIDataManagerListener onUIDataManagerListener) {
		this.onUIDataManagerListener = onUIDataManagerListener;
	}

	@Override
	public void onErrorData(HashMap error) {
		Logger.onChannel(Channel.DEBUG, "# QR-SCAN : ON ERROR DATA!");
		String message = "";
		int code = 0;
		try {
			// Expected shape: {"error":{"message":...,"code":...}}. code is read through Number
			// because Gson yields Double. If anything is missing, the defaults are 0 and "", and
			// the listener is still called.
			LinkedTreeMap<String, Object> _error = (LinkedTreeMap<String, Object>) error.get("error");
			message = (String) _error.get("message");
			code = ((Number) _error.get("code")).intValue();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (onUIDataManagerListener != null) {
			onUIDataManagerListener.onError(code, message);
		}		
	}

	/**
	 * Performs a GET request and parses the JSON body into a map. Returns null if there is no
	 * stream or the parse fails.
	 */
	public HashMap<String, Object> downloadAction(String url) {

		HashMap<String, Object> action = null;

		HTTPConnection conn = new HTTPConnection();
		InputStream is = conn.doGet(url).getInputStream();
		if (is == null)
			conn.closeGetConnection();
		else {

			Gson parser = new Gson();
			InputStreamReader isr = new InputStreamReader(is);
			
			try {
				// A syntax or IO error from Gson leaves action null.
				action = parser.fromJson(isr, HashMap.class);
			} catch (JsonSyntaxException e1) {
				e1.printStackTrace();
			} catch (JsonIOException e1) {
				e1.printStackTrace();
			}
			
			// The reader is closed before the stream. Close failures are only printed, so the
			// connection is still closed afterwards.
			try {
				isr.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}			
			conn.closeGetConnection();

		}
		
		return action;
	}

}

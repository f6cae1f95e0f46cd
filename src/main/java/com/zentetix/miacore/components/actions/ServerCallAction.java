/*
 * Calls a server API described by the action and reports the outcome to the action listener.
 * execute reads api from args and method and mq_params from args.args, turns the parameters into
 * pairs through prepareUrl, appends them URL-encoded and starts an HttpBackgroundThread on a new
 * thread. onDownloadListener parses the reply and calls onActionComplete or onActionFail.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;

import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.LocaleUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCallAction extends BaseAction {	

	// *******************************
	// * Constructors
	// *******************************
	
	public ServerCallAction(JSONObject action, Activity activity, OnActionListener onActionListener, DispatcherListener messageDispatcherListener) {
		super(action, activity, onActionListener, messageDispatcherListener);
	}
	
	// *******************************
	// * Overrides
	// *******************************
	
	@Override
	public void execute() {
		
		JSONObject object = new JSONObject();		
		try {
			object.put("loading", "loading");
		} catch (JSONException je) {
			je.printStackTrace();
		}
		
		JSONObject args = action.optJSONObject("args");
		String url = args.optString("api");
		Logger.onChannel(Channel.DEBUG,"# API : "+url);
		JSONObject nestedArgs = args.optJSONObject("args");
		String method = nestedArgs.optString("method");
		Logger.onChannel(Channel.DEBUG,"# METHOD : "+method);
		
		JSONObject mq_params = nestedArgs.optJSONObject("mq_params");		
		ArrayList<NameValuePair> pairs = this.prepareUrl(mq_params);
		// Example: api "/items" with pairs a=1 and ccode=en becomes "/items?a=1&ccode=en"; an api
		// already ending in "?" gets no second one, and the first pair gets no "&".
		url = (url.endsWith("?"))?url:url+"?";
		for(NameValuePair pair : pairs)
		{
			url = url + ((url.endsWith("?"))?"":"&");
			url = url + pair.getName() + "=" + encodeValue(pair.getValue());			
		}
		Logger.onChannel(Channel.DEBUG,"# URL : "+url);
			       
        HttpBackgroundThread thread = new HttpBackgroundThread(activity,url,onDownloadListener);
        thread.setCls(null);      
        thread.setResp_type(HttpBackgroundThread.RESP_TYPE_STRING);
        // Any method other than GET, ignoring case, including an empty one, is sent as POST.
        thread.setReq_mode(method.equalsIgnoreCase("GET")?"GET":"POST");
        new Thread(thread).start();
	}
	
	// *******************************
	// * Private Methods
	// *******************************
	
	private static String encodeValue(String value)
	{
		try {
			// String.valueOf turns a null value into the text "null", which is then encoded; if
			// UTF-8 were unsupported the value would be used unencoded.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	
	private ArrayList<NameValuePair> prepareUrl(JSONObject params)
	{
		if (null == params) {
			params = new JSONObject();
		}
		try {
			// put writes into the caller's object, so the action's own mq_params keeps ccode
			// afterwards, and any ccode it already had is replaced by the device locale's
			// language.
			params.put("ccode", LocaleUtils.getInstance().getLocale(activity).getLanguage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String par_key = keys.next();
			
			String par_value = params.optString(par_key);
			// A squid is resolved with get; when get returns the original text, ignoring case, it
			// is resolved as a context value, and if that is null, empty, "null" or still a squid,
			// the original is resolved as a context value instead. Other values are kept as
			// written.
			if(MIASquid.isSquid(par_value))
			{
				par_value = MIASquid.get(activity, par_value);
				if(par_value!=null&&par_value.equalsIgnoreCase((params!=null&&params.opt(par_key)!=null)?params.optString(par_key):""))
				{
					par_value = MIASquid.getContext(activity, par_value);
					if(par_value == null || MIASquid.isSquid(par_value) || par_value.equalsIgnoreCase("null") || par_value.length()==0)
						par_value = MIASquid.getContext(activity, params.opt(par_key)!=null?params.optString(par_key):"");
				}
			}
			// Values are kept as they are here and URL-encoded when joined into the URL.
			pairs.add(new BasicNameValuePair(par_key, par_value));
		}		
		return pairs;		
	}
	
	// *******************************
	// * Callbacks
	// *******************************	
	
	private HttpBackgroundThread.OnDownloadListener onDownloadListener = new HttpBackgroundThread.OnDownloadListener() {		
		
		@Override
		public void onJSONDownloadListener(ResponseObject response, Class<?> cls, String url, String tag) {
			// object stays null until the first parse succeeds, so the catch block can report the
			// parsed text when it exists and null otherwise.
			Object object = null;
			try	{
				InputStream inputStream = response.getInputStream();
				if(inputStream==null){
					if(onActionListener!=null)
						onActionListener.onActionFail(null);
				}
				object = JSONParser.getInstance().parse(inputStream, cls);
				if(object==null){
					if(onActionListener!=null)
						onActionListener.onActionFail(null);
				}
				
				// The parsed response is parsed again into a map; a map with an "error" key counts
				// as a failure, and its full text goes to onActionFail.
				HashMap<String, Object> responseMap = (HashMap) JSONParser.getInstance().parse(object.toString(), HashMap.class);
				
				if(responseMap==null||responseMap.size()==0){
					if(onActionListener!=null)
						onActionListener.onActionFail(null);
				}				
				
				if(responseMap==null||responseMap.containsKey("error"))
				{
					if(onActionListener!=null)
						onActionListener.onActionFail(object.toString());
				}
				else
				{
					Logger.onChannel(Channel.DEBUG, "# SUCCESS! CALLING RESPONSE.");
					if(onActionListener!=null)
						onActionListener.onActionComplete(object.toString());
				}
			}
			catch(Exception e)
			{
				Logger.onChannel(Channel.DEBUG, "# GOT AN ERROR.");
				try {
					
					if(onActionListener!=null)
						onActionListener.onActionFail(object!=null?object.toString():null);
				}catch(Exception e2) {
					// If building the failure text throws too, the listener is still told of the
					// failure, with null.
					if(onActionListener!=null)
						onActionListener.onActionFail(null);
				}
			}			
		}

		@Override
		public void onImageDownloadComplete(ResponseObject response, int array_size, int actual_pos, Class<?> cls, String url, String tag) {
			Logger.onChannel(Channel.DEBUG, "# SERVER_CALL_ACTION onImageDownloadComplete");
		}

		@Override
		public void onError(ResponseObject response, Class<?> cls, String url) {
			Logger.onChannel(Channel.DEBUG, "# SERVER_CALL_ACTION onError");
			// A transport error is reported as a failure with no text.
			if(onActionListener!=null)
				onActionListener.onActionFail(null);
		}
	};	
}

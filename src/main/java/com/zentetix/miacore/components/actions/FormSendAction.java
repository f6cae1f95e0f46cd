/*
 * Sends form data to a server: it builds a query string from the action's mq_params, attaches
 * body_params as the request body and runs the request on a new thread. The response text goes to
 * the listener's onActionComplete, and a transport error goes to onActionFail with null.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.net.Uri;

import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONObject;

public class FormSendAction extends BaseAction {

	public FormSendAction(JSONObject action, Activity activity, OnActionListener onActionListener, DispatcherListener dispatcherListener) {
		super(action, activity, onActionListener, dispatcherListener);
	}

	@Override
	public void execute() {
		JSONObject args = action.optJSONObject("args");
		JSONObject mq_params = args.optJSONObject("mq_params");
		// body_params is read from the action object itself, not from args, and is sent as the
		// request entity.
		String body_params = action.optString("body_params");
		String api= args.optString("api");
		api = api + "?";
		// Example: mq_params {a:"x", b:"y"} with language en gives "api?a=x&b=y&ccode=en"; the
		// ampersand goes only between keys, since after the last key count equals the key count.
		// With no mq_params the URL is just api followed by "?".
		if(mq_params!=null&&mq_params.length()>0)
		{
			int count = 0;
			@SuppressWarnings("unchecked")
			Iterator<String> keys = mq_params.keys();
			while(keys.hasNext()){
				String key = keys.next();
				Object value = mq_params.opt(key);
				{
					String par = "";
					if(value instanceof String)
						par =  (String)value;
					// A non-string value leaves par empty. A squid value is looked up first, and
					// if that yields nothing it is resolved against the activity's bundle values
					// instead.
					if(MIASquid.isSquid(par))
					{
						par = MIASquid.get(activity, par);
						if(par==null||par.length()==0)
						{
							par = (String)value;
							par = MIASquid.getContext(Utils.getBundleValues(activity), par);
						}
					}
					if(par!=null&&par.length()>0)
						api = api + key+ "="+ Uri.encode(par);
					count++;
					if(count<mq_params.length())
						api = api + "&";	
				}
			}
			api = api + "&ccode="+LocaleUtils.getInstance().getLocale(activity).getLanguage();
		}
		HttpBackgroundThread serverCall = new HttpBackgroundThread(activity,api, new HttpBackgroundThread.OnDownloadListener() {
			@Override
			public void onJSONDownloadListener(ResponseObject responseObject, Class<?> cls, String url, String tag) {
				if(responseObject instanceof ResponseObject)
				{
					// The whole response stream is read into one string and handed over unparsed.
					String str = Utils.inputStreamToString(responseObject.getInputStream());
					onActionListener.onActionComplete(str);
				}
			}

			@Override
			public void onImageDownloadComplete(ResponseObject responseObject, int array_size, int actual_pos, Class<?> cls, String url, String tag) {
			}

			@Override
			public void onError(ResponseObject responseObject, Class<?> cls, String url) {
				if(onActionListener!=null)
					onActionListener.onActionFail(null);
			}
		});
		serverCall.setEntity(body_params);
		serverCall.setReq_mode("PUT_STRING");
		serverCall.setResp_type(HttpBackgroundThread.RESP_TYPE_STRING);
		// The request runs on a new thread, not on the calling one.
		new Thread(serverCall).start();
	}

}

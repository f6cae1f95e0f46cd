package com.zentetix.miacore.core;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public class UIDataParser {

	private Activity activity;
	/**
	 * Overwritten by every parse. Its runtime class, HashMap, is also the target type for both
	 * parsers, so it must not become null.
	 */
	private HashMap<String, Object> model;
	private UIDataParser.OnUIDataListener onUIDataListener;
	
	/**
	 * The boolean returned by onParsedData is not read in this class.
	 */
	public interface OnUIDataListener {
		boolean onParsedData(HashMap<String, Object> data);
		void onErrorData(HashMap<String, Object> data);
	}

	public UIDataParser(Activity activity, UIDataParser.OnUIDataListener onUIDataListener) {
		model = new HashMap<String, Object>();
		this.activity = activity;
		this.onUIDataListener = onUIDataListener;
	}

	public void parseActions(String qrCode) {
		
		String url = null;
        HashMap<String, String> mSession = SessionProvider.sessionManager(activity);
		String token = mSession.get(UserData.KEY_TOKEN);
		// Only http or https strings are treated as URLs. A null, empty or other string has url
		// left null and goes to the inline JSON branch.
		if (qrCode != null && qrCode.length() > 0 && (qrCode.startsWith("http://") || qrCode.startsWith("https://"))) {
			url = qrCode;
			if (url.startsWith("https://api.appbuilder.example/")) {
				HashMap<String, String> parameters = Utils.deserializeUrl(url);
				Logger.onChannel(Channel.DEBUG, "# QR-SCAN : token appended");
				// If the URL already has parameters, the token is appended with "&"; otherwise it
				// starts the query with "?". For example, a URL ending in "a?id=3" becomes
				// "a?id=3&token=T", while one ending in "a" becomes "a?token=T".
				if (parameters.size() > 0)
					url = url + "&" + "token" + "=" + token;
				else
					url = url + "?" + "token" + "=" + token;
			}
		}
		if (url != null && url.length() > 0) {
			Logger.onChannel(Channel.DEBUG, "# QR-SCAN : PIECE 1");
			HttpBackgroundThread downloader = new HttpBackgroundThread(
					activity, url, new HttpBackgroundThread.OnDownloadListener() {

						@Override
						public void onError(ResponseObject responseObject, Class<?> cls, String url) {
							Logger.onChannel(Channel.DEBUG, "# QR-SCAN : onError");
						}

						@Override
						public void onJSONDownloadListener(ResponseObject responseObject, Class<?> cls, String url,
								String tag) {
							Logger.onChannel(Channel.DEBUG, "# QR-SCAN : onJSONDownloadListener");
							Object json = JSONParser.getInstance().parse(responseObject.getInputStream(), cls);
							if (json != null) {
								Logger.onChannel(Channel.DEBUG, "# QR-SCAN : onJSONDownloadListener DATA : " + json.toString());
								// A reply that is not a map, or that parses to null, triggers no
								// callback; network errors are only logged.
								if (json instanceof HashMap) {
									model = (HashMap<String, Object>) json;
									if (model.containsKey("error"))
										onUIDataListener.onErrorData(model);
									else 
										onUIDataListener.onParsedData(model);
								}
							}
						}

						@Override
						public void onImageDownloadComplete(ResponseObject responseObject, int array_size, int actual_pos, Class<?> cls, String url, String tag) {
							Logger.onChannel(Channel.DEBUG, "# QR-SCAN : onImageDownloadComplete");
						}

					});
			downloader.setCls(model.getClass());
			downloader.setReq_mode("GET");
			downloader.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
			downloader.setShowDialog(false);
			downloader.run();

		} else {
			
			Logger.onChannel(Channel.DEBUG, "# QR-SCAN : PIECE 2");
			if (qrCode != null && qrCode.length() > 0) {
				// Removes every backslash, so {\"a\":1} becomes {"a":1}.
				qrCode = qrCode.replaceAll("\\\\", "");
			}
			Gson parser = new Gson();
			try {
				HashMap<String, Object> parsed = parser.fromJson(qrCode, model.getClass());
				// Gson returns null for null or empty input, which is reported as an error with an
				// empty map.
				if (parsed == null) {
					onUIDataListener.onErrorData(new HashMap<String, Object>());
					return;
				}
				model = parsed;
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				onUIDataListener.onErrorData(new HashMap<String, Object>());
				return;
			}
			if (model != null && model.containsKey("error"))
				onUIDataListener.onErrorData(model);
			else 
				onUIDataListener.onParsedData(model);
		}
	}
}
